/*
 * Shows either the cable items or the pipe items of the shared CsvFileHandler as a list of
 * identifiers, then returns or edits the one tapped. Adapter positions match the handler's indexes
 * because showItems adds the items in the handler's order. That lets a position go straight to the
 * handler, to the editor and back, or to the caller as the result. Every change, whether from the
 * editor, a delete or a CSV import, goes through the handler first and is followed by showItems,
 * which rebuilds the rows.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

/**
 * The cable or pipe catalogue. It lists CsvFileHandler's items by identifier, in the handler's
 * order. In select mode a tap returns the item's index as "selectedItem"; otherwise a tap edits
 * the item, a long tap deletes it, and the buttons add an item or import a CSV file.
 */
public class PipeCableMenuActivity extends BaseActivity {
    /** Names the list: "CABLE" or "PIPE". */
    public static final String CABLE_OR_PIPE_EXTRA = "CABLE_OR_PIPE";

    private CsvFileHandler csvFileHandler;
    /**
     * Set in onCreate from the intent: true only for the exact extra "CABLE", so a missing or
     * different value shows pipes.
     */
    private boolean cables;
    private ArrayAdapter<String> adapter;

    /**
     * Registering in a field initializer does it before the activity starts, which androidx
     * requires of registerForActivityResult.
     */
    private final ActivityResultLauncher<Intent> editLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onItemEdited);

    /**
     * OpenDocument takes the MIME types to offer and returns the picked URI, or null when the
     * picker is cancelled.
     */
    private final ActivityResultLauncher<String[]> importLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::importCsv);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pipe_cable_menu);

        cables = "CABLE".equals(getIntent().getStringExtra(CABLE_OR_PIPE_EXTRA));
        // SELECT_MODE turns a tap into a pick; a long tap still deletes in either mode.
        boolean selectMode = getIntent().getBooleanExtra("SELECT_MODE", false);

        csvFileHandler = CsvFileHandler.getInstance(this);
        // The identifiers carry localized labels, so they follow the current language.
        csvFileHandler.regenerateAllIdentifiers(this);

        ((TextView) findViewById(R.id.menu_title)).setText(cables ? R.string.cables : R.string.pipes);

        ListView list = findViewById(R.id.item_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        showItems();

        list.setOnItemClickListener((parent, view, position, id) -> {
            if (selectMode) {
                // The position returned is also the handler's index of the item.
                setResult(RESULT_OK, new Intent().putExtra("selectedItem", position));
                finish();
            } else {
                openEditor(position);
            }
        });
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            askDelete(position);
            return true;
        });

        findViewById(R.id.add_button).setOnClickListener(v -> openEditor(-1));
        findViewById(R.id.import_button).setOnClickListener(v -> importLauncher.launch(new String[]{"text/*"}));
    }

    private void showItems() {
        // Rebuilt from scratch each time, so the rows always mirror the handler's current list and
        // indexes.
        adapter.clear();
        if (cables) {
            for (CableItem item : csvFileHandler.getCableItems()) adapter.add(item.getIdentifier());
        } else {
            for (PipeItem item : csvFileHandler.getPipeItems()) adapter.add(item.getIdentifier());
        }
    }

    /**
     * An index of -1 opens an empty editor for a new item.
     */
    private void openEditor(int index) {
        Intent intent = new Intent(this, cables ? CreateEditCable.class : CreateEditPipe.class);
        // For an existing item, both the item and its index go to the editor; for -1, neither
        // extra is set.
        if (index >= 0) {
            if (cables) intent.putExtra("cableItem", csvFileHandler.getCableItem(index));
            else intent.putExtra("pipeItem", csvFileHandler.getPipeItem(index));
            intent.putExtra("itemIndex", index);
        }
        editLauncher.launch(intent);
    }

    /**
     * "itemIndex" -1 adds the item; any other index replaces that item.
     */
    private void onItemEdited(ActivityResult result) {
        Intent data = result.getData();
        // A cancelled editor, or one that returned no data, leaves the list unchanged.
        if (result.getResultCode() != RESULT_OK || data == null) return;
        // A result without itemIndex counts as -1, meaning a new item.
        int index = data.getIntExtra("itemIndex", -1);
        if (cables) {
            CableItem cable = data.getParcelableExtra("cableItem");
            // A result lacking the item extra for this list type changes nothing.
            if (cable != null) csvFileHandler.addOrUpdateCableItem(cable, index, this);
        } else {
            PipeItem pipe = data.getParcelableExtra("pipeItem");
            if (pipe != null) csvFileHandler.addOrUpdatePipeItem(pipe, index, this);
        }
        showItems();
    }

    private void askDelete(int index) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.delete_item_question)
                .setPositiveButton(R.string.delete_old_session_yes, (dialog, which) -> {
                    // Removing alone leaves the file as it was, so the list is saved again.
                    if (cables) {
                        csvFileHandler.removeCableItem(index);
                        csvFileHandler.sortAndSaveCableItems(this);
                    } else {
                        csvFileHandler.removePipeItem(index);
                        csvFileHandler.sortAndSavePipeItems(this);
                    }
                    showItems();
                })
                .setNegativeButton(R.string.delete_old_session_no, null)
                .show();
    }

    private void importCsv(Uri uri) {
        // null means the picker was left without choosing a file.
        if (uri == null) return;
        if (cables) {
            // Imported items are added to the handler's list, and then the whole list goes through
            // sortAndSave before the rows are rebuilt.
            csvFileHandler.addCablesItemsFromUri(uri, this);
            csvFileHandler.sortAndSaveCableItems(this);
        } else {
            csvFileHandler.addPipesItemsFromUri(uri, this);
            csvFileHandler.sortAndSavePipeItems(this);
        }
        showItems();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocalizationWrapper.wrap(newBase));
    }
}
