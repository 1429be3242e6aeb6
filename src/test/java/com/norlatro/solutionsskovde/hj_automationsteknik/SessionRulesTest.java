/*
 * Pins down the rules the session features build on, each tested without activities.
 * ReceivedInfo.parseOrNull turns a machine "Start:" line into a row, and TableRows turns a row
 * into printed columns for a given Machine. ChartHelper stores rows as one JSON object per line,
 * FormStateManager keeps tagged views in SharedPreferences, and Machine maps codes and drives the
 * machine spinner. Edge cases covered include decimal commas, missing optional fields, corrupt
 * stored lines, and preferences of the wrong type.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/** The rules the session jobs rest on. */
public class SessionRulesTest extends AppTest {

    @Test
    public void parseOrNullReadsStartLines() {
        // Text before "Start:" is tolerated and decimal commas are accepted. After the six numbers
        // come the two motor temperatures; further numbers go to extras, and a trailing non-number
        // goes to extraText.
        ReceivedInfo r = ReceivedInfo.parseOrNull("xx Start:;12,5;20;300;8;1,2;95;41;39;7;Stopped by force", null);
        assertEquals(12.5f, r._metersPosition, 0f);
        assertEquals(1.2f, r._geschwindigkeit, 0.0001f);
        assertEquals(95f, r._battery, 0f);
        assertEquals(41f, r._motorTemp, 0f);
        assertEquals(39f, r._motorTempElectronics, 0f);
        assertEquals(List.of(7f), r.extras);
        assertEquals("Stopped by force", r.extraText);

        ReceivedInfo bare = ReceivedInfo.parseOrNull("Start:;1;2;3;4;5;6", null);
        // Missing motor temperatures default to -99.9, and missing text to "".
        assertEquals(-99.9f, bare._motorTemp, 0f);
        assertEquals("", bare.extraText);
        // An empty field between the numbers and the text is skipped, so the text still lands in
        // extraText.
        assertEquals("note", ReceivedInfo.parseOrNull("Start:;1;2;3;4;5;6;;note", null).extraText);

        // Fewer than six numbers, a non-number among them, another prefix, or a null line all give
        // null.
        assertNull(ReceivedInfo.parseOrNull("Start:;1;2;3;4;5", null));
        assertNull(ReceivedInfo.parseOrNull("Start:;1;x;3;4;5;6", null));
        assertNull(ReceivedInfo.parseOrNull("Begin:;1;2;3;4;5;6", null));
        assertNull(ReceivedInfo.parseOrNull(null, null));
    }

    @Test
    public void tableRowsDropForceColumnsForThePressureTesterAndMarkLowGear() {
        // 12,34 prints as "12.3" because columns show one decimal.
        ReceivedInfo info = ReceivedInfo.parseOrNull("Start:;12,34;20;300;8;1,2;95", null);
        info._zeit_dauer = "00:01:00";
        info.V4GearLow = true;

        // V4 shows position, four measured values and the duration; the battery is not printed.
        // Column 2, the force, takes HILITE_COLOR when V4GearLow is set.
        TableRows.RenderRow v4 = TableRows.dataRow(info, TableRows.schema(app, Machine.V4), Machine.V4);
        assertArrayEquals(new String[]{"12.3", "20.0", "300.0", "8.0", "1.2", "00:01:00"}, v4.cols());
        assertEquals(TableRows.HILITE_COLOR, v4.bgColor()[2]);

        TableRows.RenderRow pressure = TableRows.dataRow(info,
                TableRows.schema(app, Machine.PRESSURE_TESTER), Machine.PRESSURE_TESTER);
        // The pressure tester keeps only the 20 and 8 values and the duration, so the force
        // columns and their highlight disappear.
        assertArrayEquals(new String[]{"20.0", "8.0", "00:01:00"}, pressure.cols());
        assertArrayEquals(new int[]{Color.WHITE, Color.WHITE, Color.WHITE}, pressure.bgColor());

        info.V4GearLow = false;
        assertEquals(Color.WHITE, TableRows.dataRow(info, TableRows.schema(app, Machine.V4), Machine.V4).bgColor()[2]);
    }

    @Test
    public void chartStoreRoundTripsThroughGsonSkipsCorruptLinesAndClears() throws Exception {
        // A timestamp with milliseconds must survive the JSON round trip unchanged.
        Instant t = Instant.parse("2024-05-01T08:00:00.250Z");
        ChartHelper.appendReceivedInfo(app, ReceivedInfo.parseOrNull("Start:;10;20;150;8;5;95;;first", t));
        // Appends straight to the store file: one line with an unreadable time and one broken
        // line. Reading skips both rather than failing.
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "chart_sessions/active_session.ndjson"), true)) {
            w.write("{\"_metersPosition\":11,\"timeStamp\":\"not a time\"}\n{broken\n");
        }
        // A null timestamp is stored and comes back as null.
        ChartHelper.appendReceivedInfo(app, ReceivedInfo.parseOrNull("Start:;12;20;160;8;5;95", null));

        List<ReceivedInfo> back = new ArrayList<>();
        ChartHelper.streamSavedReceivedInfo(app, back::add);
        assertEquals(2, back.size());
        assertEquals(t, back.get(0).timeStamp);
        assertEquals("first", back.get(0).extraText);
        assertEquals(12f, back.get(1)._metersPosition, 0f);
        assertNull(back.get(1).timeStamp);

        // Clearing removes the store: hasSavedChartData turns false and streaming yields nothing.
        ChartHelper.clearSavedGraph(app);
        assertFalse(ChartHelper.hasSavedChartData(app));
        back.clear();
        ChartHelper.streamSavedReceivedInfo(app, back::add);
        assertTrue(back.isEmpty());
    }

    /** A small form: company and crash box are tagged "state", the address is not. */
    private LinearLayout form(String company, String address, boolean crashYes) {
        // Preference keys are "view_" plus each view's id name, as the asserts below show.
        LinearLayout root = new LinearLayout(app);
        EditText firma = new EditText(app);
        firma.setId(R.id.firma_input);
        firma.setTag("state");
        firma.setText(company);
        EditText addr = new EditText(app);
        addr.setId(R.id.address_input);
        addr.setText(address);
        CheckBox crash = new CheckBox(app);
        crash.setId(R.id.crashYesBox);
        crash.setTag("state");
        crash.setChecked(crashYes);
        root.addView(firma);
        root.addView(addr);
        root.addView(crash);
        return root;
    }

    @Test
    public void formStateKeepsOnlyStateTaggedViews() {
        SharedPreferences prefs = app.getSharedPreferences(SessionFormLoader.PREF_FORM, 0);
        // Only the state-tagged views are written; the checkbox is stored as a boolean and the
        // untagged address not at all.
        FormStateManager.save(form("Example AB", "Main St", true), prefs);
        assertEquals("Example AB", prefs.getString("view_firma_input", null));
        assertTrue(prefs.getBoolean("view_crashYesBox", false));
        assertFalse(prefs.contains("view_address_input"));

        LinearLayout fresh = form("", "typed", false);
        // Loading restores the tagged views and leaves the untagged address as typed.
        FormStateManager.load(fresh, prefs);
        assertEquals("Example AB", ((EditText) fresh.findViewById(R.id.firma_input)).getText().toString());
        assertEquals("typed", ((EditText) fresh.findViewById(R.id.address_input)).getText().toString());
        assertTrue(((CheckBox) fresh.findViewById(R.id.crashYesBox)).isChecked());

        prefs.edit().putBoolean("view_firma_input", true).commit(); // wrong type: the view keeps its text
        FormStateManager.load(fresh, prefs);
        assertEquals("Example AB", ((EditText) fresh.findViewById(R.id.firma_input)).getText().toString());
    }

    @Test
    public void machineCodesAndSpinnerSelection() {
        // "v4" matches V4, yet "triggair" does not match Trigger, so upper and lower case are not
        // interchangeable for every code. Null gives UNKNOWN.
        assertEquals(Machine.V4, Machine.fromCode("v4"));
        assertEquals(Machine.Trigger, Machine.fromCode("TriggAir"));
        assertEquals(Machine.UNKNOWN, Machine.fromCode("triggair"));
        assertEquals(Machine.UNKNOWN, Machine.fromCode(null));

        Spinner spinner = new Spinner(app);
        Machine.setupSpinner(app, spinner);
        // When every machine is allowed, the requested machine is selected and returned.
        assertEquals(Machine.V4, Machine.applyMachineSelection(spinner, Machine.V4));
        assertEquals(Machine.V4, spinner.getSelectedItem());

        // After disableAllBut(Trigger), a request for V4 yields Trigger, and the spinner is
        // locked.
        Machine.disableAllBut(Machine.Trigger, spinner);
        assertEquals(Machine.Trigger, Machine.applyMachineSelection(spinner, Machine.V4));
        assertFalse(spinner.isEnabled());
    }
}
