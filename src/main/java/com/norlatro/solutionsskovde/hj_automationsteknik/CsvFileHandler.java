/*
 * Process-wide store of the pipe and cable lists, loaded once from pipes.csv and cables.csv in the
 * directory given by PdfTools. Each reader skips a header row, drops rows equal to an item already
 * held, and seeds a default row, writing the file, when the list is still empty. Adding or
 * updating an item regenerates its identifier, re-sorts the list by identifier and rewrites the
 * whole file, so list indices can shift after any save. The identifiers of the last chosen pipe
 * and cable are kept in SharedPreferences and mirrored in two fields.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class CsvFileHandler {
    public static final float ERROR_TEMP = -99.9f;
    private static CsvFileHandler instance = null;
    private final String pipeFileName = "pipes.csv";
    private final String cableFileName = "cables.csv";
    private final String prefsLastSelectedString = "LastSelected";
    private final String prefsLastPipeString = "lastPipe";
    private final String prefsLastCableString = "lastCable";
    /**
     * The constructor immediately replaces these with the stored values, which are null when
     * nothing has been saved yet.
     */
    String lastPipe = "", lastCable = "";

    private final List<PipeItem> pipeItems;
    private final List<CableItem> cableItems;

    /**
     * Both lists are loaded before the saved selections are read.
     */
    private CsvFileHandler(Context context) {
        pipeItems = new ArrayList<>();
        cableItems = new ArrayList<>();
        loadPipeItems(context);
        loadCableItems(context);
        readLastPipeAndCable(context);
    }

    /**
     * Only the first call's context is used for loading. Later calls return the same instance
     * whatever context they pass.
     */
    public static CsvFileHandler getInstance(Context context) {
        if (instance == null) {
            instance = new CsvFileHandler(context);
        }
        return instance;
    }

    /**
     * Returns a new list, so adding, removing or reordering on the caller's side leaves the
     * handler's list unchanged; the items inside are the same objects.
     */
    public List<PipeItem> getPipeItems() {
        return new ArrayList<>(pipeItems);
    }

    public List<CableItem> getCableItems() {
        return new ArrayList<>(cableItems);
    }

    public String getLastPipe() {
        return lastPipe;
    }

    public String getLastCable() {
        return lastCable;
    }

    /**
     * Returns null when lastPipe matches no identifier. For example, a null or stale lastPipe
     * gives index -1, which fails the range check in getPipeItem.
     */
    public PipeItem getLastePipeItem() {
        return getPipeItem(getIndexOfPipeByIdentifier(lastPipe));
    }

    public CableItem getLastCableItem() {
        return getCableItem(getIndexOfCableByIdentifier(lastCable));
    }

    /**
     * An out-of-range index, including -1 from a failed lookup, yields null instead of an
     * exception.
     */
    public PipeItem getPipeItem(int index) {
        if(index >= 0 && index < pipeItems.size()) {
            return pipeItems.get(index);
        }
        return null;
    }

    public CableItem getCableItem(int index) {
        if(index >= 0 && index < cableItems.size()) {
            return cableItems.get(index);
        }
        return null;
    }

    /**
     * The identifier is regenerated first, so the sort below orders by the current value. An
     * in-range index replaces that slot. Any other index, such as -1 from a new pipe or a copy,
     * appends the item unless an equal one is already present. After the sort and rewrite, the
     * item may sit at a different index.
     */
    public void addOrUpdatePipeItem(PipeItem pipeItem, int index, Context context) {
        pipeItem.regenerateIdentifier(context);
        if(index >= 0 && index < pipeItems.size()) {
            pipeItems.set(index, pipeItem);
        } else {
            if(!pipeItems.contains(pipeItem)) {
                pipeItems.add(pipeItem);
            }
        }
        sortAndSavePipeItems(context);
    }

    public void addOrUpdateCableItem(CableItem cableItem, int index, Context context) {
        cableItem.regenerateIdentifier(context);
        if(index >= 0 && index < cableItems.size()) {
            cableItems.set(index, cableItem);
        } else {
            if(!cableItems.contains(cableItem)) {
                cableItems.add(cableItem);
            }
        }
        sortAndSaveCableItems(context);
    }

    /**
     * Changes only the in-memory list; the file keeps the item until the next sortAndSavePipeItems
     * call.
     */
    public void removePipeItem(int index) {
        pipeItems.remove(index);
    }

    public void removeCableItem(int index) {
        cableItems.remove(index);
    }

    private void loadPipeItems(Context context) {
        pipeItems.clear();
        Uri defaultFileUri  = Uri.fromFile(new File(PdfTools.getInstance(context).retrieveDirectoryPath(), pipeFileName));
        addPipesItemsFromUri(defaultFileUri, context);
    }

    /**
     * Appends to the current list without clearing it. The first readNext discards the header row.
     * Any exception, such as a missing file or an unreadable row, is logged and stops reading, but
     * rows read before it are kept. The file is written only when the list is still empty, in
     * which case the default row is added and saved, which also creates pipes.csv on first run.
     */
    public void addPipesItemsFromUri(Uri uri, Context context) {
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            CSVReader csvReader = new CSVReader(reader);
            String[] nextRecord;
            csvReader.readNext();
            while ((nextRecord = csvReader.readNext()) != null) {
                PipeItem newPipe = new PipeItem(nextRecord, context);
                if(!pipeItems.contains(newPipe)) {
                    pipeItems.add(newPipe);
                }
            }
            csvReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(pipeItems.isEmpty()) {
            pipeItems.add(new PipeItem(PipeItem.getDefaultCsvRow(), context));
            sortAndSavePipeItems(context);
        }
    }

    /**
     * Same flow as addPipesItemsFromUri, applied to cables and cables.csv.
     */
    public void addCablesItemsFromUri(Uri uri, Context context) {
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            CSVReader csvReader = new CSVReader(reader);
            String[] nextRecord;
            csvReader.readNext();
            while ((nextRecord = csvReader.readNext()) != null) {
                CableItem newCable = new CableItem(nextRecord, context);
                if(!cableItems.contains(newCable)) {
                    cableItems.add(newCable);
                }
            }
            csvReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(cableItems.isEmpty()) {
            cableItems.add(new CableItem(CableItem.getDefaultCsvRow(), context));
            sortAndSaveCableItems(context);
        }
    }

    private void loadCableItems(Context context) {
        cableItems.clear();
        Uri defaultFileUri  = Uri.fromFile(new File(PdfTools.getInstance(context).retrieveDirectoryPath(), cableFileName));
        addCablesItemsFromUri(defaultFileUri, context);
    }

    /**
     * Orders by identifier in natural String order, then overwrites the file with that order.
     */
    public void sortAndSavePipeItems(Context context) {
        pipeItems.sort(Comparator.comparing(PipeItem::getIdentifier));
        savePipeItems(context);
    }

    public void sortAndSaveCableItems(Context context) {
        cableItems.sort(Comparator.comparing(CableItem::getIdentifier));
        saveCableItems(context);
    }

    /**
     * Replaces the whole file with a header from PipeItem.getCsvHeader followed by one row per
     * item. An IOException is only logged.
     */
    private void savePipeItems(Context context) {
        try {
            String filePath = String.format("%s/%s", PdfTools.getInstance(context).retrieveDirectoryPath(), pipeFileName);
            CSVWriter csvWriter = new CSVWriter(new FileWriter(filePath));
            csvWriter.writeNext(PipeItem.getCsvHeader(context));
            for (PipeItem item : pipeItems) {
                csvWriter.writeNext(item.toCsvRow());
            }
            csvWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void saveCableItems(Context context) {
        try {
            String filePath = String.format("%s/%s", PdfTools.getInstance(context).retrieveDirectoryPath(), cableFileName);
            CSVWriter csvWriter = new CSVWriter(new FileWriter(filePath));
            csvWriter.writeNext(CableItem.getCsvHeader(context));
            for (CableItem item : cableItems) {
                csvWriter.writeNext(item.toCsvRow());
            }
            csvWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates identifiers in memory only; the lists are neither re-sorted nor saved here.
     */
    public void regenerateAllIdentifiers(Context context) {
        for(PipeItem item : pipeItems) {
            item.regenerateIdentifier(context);
        }
        for(CableItem item : cableItems) {
            item.regenerateIdentifier(context);
        }
    }

    private void readLastPipeAndCable(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(prefsLastSelectedString, Context.MODE_PRIVATE);
        // null when the key has never been stored.
        lastPipe = sharedPref.getString(prefsLastPipeString, null);
        lastCable = sharedPref.getString(prefsLastCableString, null);
    }

    public void savePrefsLastPipe(String identifier, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsLastSelectedString, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(prefsLastPipeString, identifier);
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the read-back below already sees the new value.
        editor.apply();
        readLastPipeAndCable(context); // Retrieve the new values back to the variable
    }

    public void savePrefsLastCable(String identifier, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsLastSelectedString, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(prefsLastCableString, identifier);
        editor.apply();
        readLastPipeAndCable(context); // Retrieve the new values back to the variable
    }

    /**
     * Linear scan that returns the first matching position, or -1 when nothing matches, including
     * when identifierToMatch is null.
     */
    public int getIndexOfPipeByIdentifier(String identifierToMatch) {
        for(int i = 0; i < pipeItems.size(); i++) {
            PipeItem pipe = pipeItems.get(i);
            if(pipe.getIdentifier().equals(identifierToMatch)) {
                return i;
            }
        }
        return -1;
    }

    public int getIndexOfCableByIdentifier(String identifierToMatch) {
        for(int i = 0; i < cableItems.size(); i++) {
            CableItem cable = cableItems.get(i);
            if(cable.getIdentifier().equals(identifierToMatch)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Case-insensitive. For example, "Jetting Test" and "T All" both return true, while "Jetting"
     * alone returns false.
     */
    public static boolean isTest(String cableType) {
        cableType = cableType.toLowerCase();
        return (cableType.contains("jetting") && cableType.contains("test")) || cableType.equals("t") || cableType.equals("t all");
    }

    /**
     * For example, "t all" passes isTest and contains "all", so it returns true, while "t" returns
     * false.
     */
    public static boolean isTestAll(String cableType) {
        return (isTest(cableType) && cableType.toLowerCase().contains("all"));
    }
}
