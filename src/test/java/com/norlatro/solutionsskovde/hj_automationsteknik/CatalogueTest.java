/*
 * These tests drive the cable and pipe catalogue screens under Robolectric. Each test opens the
 * list menu from the main screen, starts the editor the menu asked for, and hands the editor's
 * result back to the menu. It then reads the CSV file that the menu wrote into the app's document
 * directory. The helpers share lastRequest, so every save must follow the editor call that started
 * that editor. The later tests cover select mode, the pipe editor's enable rules, and the row
 * parsing, input filter and number formatting the catalogues use.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.opencsv.CSVReader;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 12: the cable and pipe catalogues, their editors and the CSV rules they rest on. */
public class CatalogueTest extends ScreensTest {
    /**
     * The single entry each catalogue shows on a fresh app, as the first assertion of each
     * catalogue test expects. Edited entries are built from these strings by text replacement.
     */
    private static final String DEFAULT_CABLE = "Corning, SMF-28 Ultra (Fiber count: 24, Diameter: 8.5 mm)";
    private static final String DEFAULT_PIPE =
            "Corning, Duct Cable 12mm (Inner diameter: 12 mm, Outer diameter: 14.8 mm, Inner surface: Ribbed)";

    /**
     * The menu is built with the very intent the main screen sent, so it gets the extra that
     * chooses cable or pipe. A wrong button fails the class-name check before any build happens.
     */
    private PipeCableMenuActivity openMenu(int button) {
        MainActivity main = startMain().get();
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PipeCableMenuActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PipeCableMenuActivity.class, intent).setup().get();
    }

    /**
     * Items come back in display order. The String cast holds because the adapter's items are the
     * formatted entry texts.
     */
    private static List<String> shown(Activity menu) {
        ListView list = menu.findViewById(R.id.item_list);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) items.add((String) list.getItemAtPosition(i));
        return items;
    }

    private static void tap(Activity menu, int position) {
        ListView list = menu.findViewById(R.id.item_list);
        // performItemClick needs a row view, so one is inflated from the adapter. Position and id
        // are both set to the position, and the listener can read either.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * This is written by editor and read by save. The menu's reply must be addressed to the
     * request the editor was started with.
     */
    private Intent lastRequest;

    /** Starts the editor the menu asked for, with the menu's intent. */
    private <T extends Activity> T editor(Activity menu, Class<T> type) {
        // Reading the next started activity consumes it. A second editor call with no new start
        // gets null and fails here.
        lastRequest = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), lastRequest.getComponent().getClassName());
        return Robolectric.buildActivity(type, lastRequest).setup().get();
    }

    private void save(Activity menu, Activity editor, int button) {
        editor.findViewById(button).performClick();
        // The button must finish the editor, or no result is set for the menu to receive.
        assertTrue(editor.isFinishing());
        shadowOf(menu).receiveResult(lastRequest, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Idling lets the menu's list refresh run before the caller reads shown.
        idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private List<String[]> csv(String name) throws Exception {
        // The header row is included, so a file with three items returns four rows.
        File file = new File(PdfTools.getInstance(app).retrieveDirectoryPath(), name);
        try (CSVReader reader = new CSVReader(new FileReader(file))) {
            return reader.readAll();
        }
    }

    @Test
    public void cableCatalogueAddsEditsAndCopiesIntoCablesCsv() throws Exception {
        PipeCableMenuActivity menu = openMenu(R.id.add_cable_button);
        // On a fresh app the cable catalogue holds only the default cable.
        assertEquals(List.of(DEFAULT_CABLE), shown(menu));

        menu.findViewById(R.id.add_button).performClick();
        CreateEditCable add = editor(menu, CreateEditCable.class);
        type(add, R.id.hersteller_input, "Acme");
        type(add, R.id.kabeltyp_input, "X-200");
        type(add, R.id.fibercount_input, "48");
        type(add, R.id.diameter_input, "6.2");
        type(add, R.id.einblasdruck_maximum_input, "9.3");
        save(menu, add, R.id.save_create_edit);
        String acme = "Acme, X-200 (Fiber count: 48, Diameter: 6.2 mm)";
        // The expected order puts entries alphabetically, so the new Acme entry comes before the
        // default Corning one.
        assertEquals(List.of(acme, DEFAULT_CABLE), shown(menu));

        // After the sort the default Corning entry sits at position 1.
        tap(menu, 1);
        CreateEditCable edit = editor(menu, CreateEditCable.class);
        // The menu passes the tapped position as itemIndex, which tells the editor which entry to
        // overwrite.
        assertEquals(1, lastRequest.getIntExtra("itemIndex", -1));
        assertEquals("Corning", ((EditText) edit.findViewById(R.id.hersteller_input)).getText().toString());
        type(edit, R.id.fibercount_input, "12");
        save(menu, edit, R.id.save_create_edit);
        // "24" occurs in the default text only as the fiber count, so this yields the edited
        // entry.
        String corning12 = DEFAULT_CABLE.replace("24", "12");
        assertEquals(List.of(acme, corning12), shown(menu));

        tap(menu, 0);
        CreateEditCable copy = editor(menu, CreateEditCable.class);
        type(copy, R.id.diameter_input, "7");
        // Save-as-copy keeps the tapped Acme entry and adds a second one with diameter 7, giving
        // three entries.
        save(menu, copy, R.id.save_as_copy_create_edit);
        assertEquals(List.of(acme, acme.replace("6.2", "7"), corning12), shown(menu));

        List<String[]> rows = csv("cables.csv");
        assertEquals(4, rows.size());
        // Columns 4 to 6 were never typed and stay empty. Column 7 holds the text typed into the
        // maximum blowing-pressure field.
        assertArrayEquals(new String[]{"Acme", "X-200", "48", "6.2", "", "", "", "9.3"}, rows.get(1));
        assertEquals("9.3", rows.get(2)[7]); // the editor shows and keeps the stored text
        // The edited default keeps its other stored columns. Only the fiber count changed to 12.
        assertArrayEquals(new String[]{"Corning", "SMF-28 Ultra", "12", "8.5", "-40", "70", "1100", "12"}, rows.get(3));
    }

    @Test
    public void pipeCatalogueImportsACsvAndDeletesIntoPipesCsv() throws Exception {
        PipeCableMenuActivity menu = openMenu(R.id.add_pipe_button);
        assertEquals(List.of(DEFAULT_PIPE), shown(menu));

        File picked = new File(app.getCacheDir(), "picked.csv");
        // The first line is a header and is not imported. The Erlo row names its surface in column
        // 8. The Baer row has ten columns, with "X" in column 8 and nothing in column 9, so it
        // imports as smooth (see the row rules in the last test).
        Files.writeString(picked.toPath(), "header\nErlo,AR28L,10,14,-20,60,800,12,Gerieft\nBaer,B14,8,12,,,,,X,\n");
        menu.findViewById(R.id.import_button).performClick();
        Intent request = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(menu).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        List<String> items = shown(menu);
        // Three entries: the default pipe plus the two imported rows.
        assertEquals(3, items.size());
        assertTrue(items.get(0).startsWith("Baer, B14 (Inner diameter: 8 mm") && items.get(0).endsWith("Smooth)"));
        assertTrue(items.get(2).startsWith("Erlo, AR28L") && items.get(2).endsWith("Ribbed)"));

        ListView list = menu.findViewById(R.id.item_list);
        // The listener is called directly with no view. Position 1 is the default Corning pipe.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        idle();
        // Deletion waits for the positive button of the confirmation dialog.
        dialogSaying(menu.getString(R.string.delete_item_question)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(items.get(0), items.get(2)), shown(menu));

        List<String[]> rows = csv("pipes.csv");
        assertEquals(3, rows.size());
        assertEquals("Baer", rows.get(1)[0]);
        // The Erlo pipe is written back in ten columns. The surface word from column 8 is gone,
        // and the ribbed surface is kept as "X" in column 9.
        assertArrayEquals(new String[]{"Erlo", "AR28L", "10", "14", "-20", "60", "800", "12", "", "X"}, rows.get(2));
    }

    @Test
    public void selectModeReturnsTheTappedIndex() {
        // The intent is built by hand, so no main screen is involved; SELECT_MODE makes a tap pick
        // an entry instead of opening an editor.
        Intent intent = new Intent(app, PipeCableMenuActivity.class)
                .putExtra(PipeCableMenuActivity.CABLE_OR_PIPE_EXTRA, "CABLE").putExtra("SELECT_MODE", true);
        // Index -1 adds the cable as a new entry, so the menu shows two cables.
        CsvFileHandler.getInstance(app).addOrUpdateCableItem(
                new CableItem(new String[]{"Acme", "X", "4", "5"}, app), -1, app);
        PipeCableMenuActivity menu = Robolectric.buildActivity(PipeCableMenuActivity.class, intent).setup().get();
        tap(menu, 1);
        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        // The result carries the tapped position under "selectedItem".
        assertEquals(1, shadowOf(menu).getResultIntent().getIntExtra("selectedItem", -1));
        assertNull(shadowOf(menu).getNextStartedActivityForResult());
    }

    @Test
    public void pipeEditorSavesOnlyWithTheRequiredFieldsAndOneSurface() {
        // Built with no intent, the editor treats its content as a new pipe.
        CreateEditPipe pipe = Robolectric.buildActivity(CreateEditPipe.class).setup().get();
        android.view.View save = pipe.findViewById(R.id.save_create_edit);
        type(pipe, R.id.hersteller_input, "Erlo");
        type(pipe, R.id.rohrtyp_input, "AR28L");
        type(pipe, R.id.diameter_inner_input, "10");
        type(pipe, R.id.diameter_outer_input, "14");
        // Maker, type and both diameters are filled, but no surface is chosen, so save stays off.
        assertFalse(save.isEnabled());

        CheckBox smooth = pipe.findViewById(R.id.glatt_checkBox);
        CheckBox ribbed = pipe.findViewById(R.id.gerieft_checkBox);
        smooth.performClick();
        assertTrue(save.isEnabled());
        ribbed.performClick();
        // The two surface boxes exclude each other: checking ribbed unchecks smooth.
        assertFalse(smooth.isChecked());
        assertTrue(save.isEnabled());
        ribbed.performClick();
        // Unchecking the only chosen surface leaves none chosen, so save turns off again.
        assertFalse(save.isEnabled());
        ribbed.performClick();
        // A diameter of only a space counts as empty.
        type(pipe, R.id.diameter_inner_input, " ");
        assertFalse(save.isEnabled());
        type(pipe, R.id.diameter_inner_input, "10");

        save.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pipe).getResultCode());
        Intent result = shadowOf(pipe).getResultIntent();
        // The default 0 makes sure the -1 came from the extra itself. -1 marks a new item.
        assertEquals(-1, result.getIntExtra("itemIndex", 0));
        PipeItem saved = result.getParcelableExtra("pipeItem");
        assertTrue(saved.getGerieft());
        assertEquals("14", saved.getOuterDiameter());
    }

    @Test
    public void csvRowsInputFilterAndNumberFormat() {
        String[] nine = {"Erlo", "AR28L", "10", "14", "-20", "60", "800", "12", "GERIEFT"};
        // In a nine-column row, column 8 names the surface, and the match ignores case.
        assertTrue(new PipeItem(nine, app).getGerieft());
        nine[8] = "glatt";
        assertFalse(new PipeItem(nine, app).getGerieft());
        PipeItem ribbed = new PipeItem(new String[]{"Baer", "B14", "8", "12", "", "", "", "", "", "X"}, app);
        // In a ten-column row, column 9 decides. "X" there means ribbed, and an "X" in column 8
        // alone does not.
        assertTrue(ribbed.getGerieft());
        assertFalse(new PipeItem(new String[]{"Baer", "B14", "8", "12", "", "", "", "", "X", ""}, app).getGerieft());
        PipeItem shortRow = new PipeItem(new String[]{"Baer", "B14", "8", "12", "-20"}, app);
        assertEquals(-20f, shortRow.getMinTemperature(), 0f);
        // Temperatures missing from a short row read as -999.
        assertEquals(-999f, shortRow.getMaxTemperature(), 0f);
        // Fewer than four columns throws rather than defaulting.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new PipeItem(new String[]{"Baer", "B14", "8"}, app));

        // toCsvRow and the constructor round-trip, whether the input row uses the nine-column or
        // the ten-column form.
        assertEquals(ribbed, new PipeItem(ribbed.toCsvRow(), app));
        assertEquals(new PipeItem(nine, app), new PipeItem(new PipeItem(nine, app).toCsvRow(), app));
        String[] cable = {"Acme", "X-200", "48", "6.2", "-30", "60", "900", "9.3"};
        assertArrayEquals(cable, new CableItem(cable, app).toCsvRow());
        CableItem shortCable = new CableItem(new String[]{"Acme", "X-200"}, app);
        // A cable row of only two columns gives fiber count 0 and diameter "0".
        assertEquals(0, shortCable.getFiberCount());
        assertEquals("0", shortCable.getDiameter());
        // The header names the column in which the row marks grooves.
        int grooves = Arrays.asList(PipeItem.getCsvHeader(app)).indexOf(app.getString(R.string.new_session_with_grooves));
        assertEquals("X", ribbed.toCsvRow()[grooves]);

        // isTest accepts "Jetting Test" or "T" as written, and lowercase "test" fails.
        assertTrue(CsvFileHandler.isTest("Jetting Test"));
        assertTrue(CsvFileHandler.isTest("T"));
        assertFalse(CsvFileHandler.isTest("test"));
        // isTestAll ignores case but needs the space, so "tall" fails.
        assertTrue(CsvFileHandler.isTestAll("T ALL"));
        assertTrue(CsvFileHandler.isTestAll("jetting test all"));
        assertFalse(CsvFileHandler.isTestAll("t"));
        assertFalse(CsvFileHandler.isTestAll("tall"));

        EditText temperature = new EditText(app);
        temperature.setFilters(new InputFilter[]{new TemperatureInputFilter()});
        temperature.setText("12");
        // "12" becomes "-12.5". A minus is kept only at the front and only once, and a second
        // point is rejected, so the appended "-", the second "." and the second leading "-" are
        // all dropped.
        temperature.append("-");
        temperature.getText().insert(0, "-");
        temperature.append(".5");
        temperature.append(".");
        temperature.getText().insert(0, "-");
        assertEquals("-12.5", temperature.getText().toString());

        // Whole values lose the decimal part; others keep one decimal, so 12.3 stays 12.3 and -0.5
        // keeps its sign.
        assertEquals("12", ItemBase.precisionFormat(12f));
        assertEquals("12.3", ItemBase.precisionFormat(12.3f));
        assertEquals("-0.5", ItemBase.precisionFormat(-0.5f));
    }
}
