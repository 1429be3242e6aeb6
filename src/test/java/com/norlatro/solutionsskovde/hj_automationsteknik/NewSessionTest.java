/*
 * Walks the new-session form from MainActivity's buttons through NewSessionActivity until a
 * session starts. openFromMain takes the intent that MainActivity queued and builds the form
 * activity from it. It keeps the controller so lifecycle steps can be driven later. The static
 * helpers read the latest dialog and tap its buttons, and other tests may reuse them. The tests
 * cover missing-field checks, test-address autofill, the custom keyboard, catalogue picks via
 * activity results, form persistence, the licence lock and restoring a stored chart.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Job 14: the new-session form, from MainActivity's buttons to the start of the session. */
public class NewSessionTest extends AppTest {

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns whichever dialog was shown last, cast to the AppCompat AlertDialog.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a dialog button; AlertDialog delivers the click through the main looper. */
    static void tap(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private ActivityController<NewSessionActivity> controller;

    /** Clicks a MainActivity button and starts the activity it asked for. */
    private NewSessionActivity openFromMain(int buttonId) {
        // A fresh MainActivity is built for each call, and its queued intent is asserted to target
        // NewSessionActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(buttonId).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NewSessionActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(NewSessionActivity.class, next).setup();
        idle();
        // Clears MainActivity's queue so that later lookups see only intents started after this
        // point.
        shadowOf(main).clearNextStartedActivities();
        return controller.get();
    }

    @Test
    public void formListsMissingFieldsThenTestAddressKeyboardAndStartOpenTheSession() {
        NewSessionActivity a = openFromMain(R.id.new_session_button);
        a.findViewById(R.id.start_session_button).performClick();
        String missing = message(dialog());
        // The missing-field list names the project field and ends in "\n...", so it is shortened
        // rather than listing every field.
        assertTrue(missing.contains(a.getString(R.string.new_session_project)) && missing.endsWith("\n..."));
        dialog().dismiss();

        EditText address = a.findViewById(R.id.address_input);
        address.setText("t");
        // Typing the short test address and pressing Done replaces it with the full test address
        // and fills in demo company, pipe and cable values.
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Jetting Test", text(a, R.id.address_input));
        assertEquals("Example AB", text(a, R.id.firma_input));
        assertEquals("Corning", text(a, R.id.rohr_hersteller));
        assertEquals("SMF-28 Ultra", text(a, R.id.kabel_typ));

        // Crash Yes asks for the pushing force, typed on the custom keyboard.
        a.findViewById(R.id.crashYesBox).performClick();
        a.findViewById(R.id.schubkraft_input).performClick();
        // The keyboard popup is reached through private fields, so the names customKeyboard and
        // keyboardPopup must match the activity.
        PopupWindow popup = ReflectionHelpers.getField(
                ReflectionHelpers.getField(a, "customKeyboard"), "keyboardPopup");
        assertTrue(popup.isShowing());
        View keys = popup.getContentView();
        for (int id : new int[]{R.id.button2, R.id.button5, R.id.button0}) keys.findViewById(id).performClick();
        assertEquals("250", text(a, R.id.schubkraft_input));

        // No view holds focus (Robolectric reports none unless set) and no puck sensor values:
        // the user continues without them.
        a.findViewById(R.id.start_session_button).performClick();
        // The positive button continues without the missing values. The session then starts after
        // a delay: nothing has started at 1400 ms, and it has started by 1600 ms.
        tap(AlertDialog.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(a).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(CurrentSessionActivity.class.getName(), started.getComponent().getClassName());
        // The pushing force typed on the keyboard travels to the session as a string extra.
        assertEquals("250", started.getStringExtra("_cableCustomSchubkraft"));
        // The saved form tells the running session that crash Yes was chosen.
        assertTrue(app.getSharedPreferences(SessionFormLoader.PREF_FORM, 0).getBoolean("view_crashYesBox", false));
    }

    @Test
    public void testAddressAutofillsOnFocusLossAndTestAllOffersEveryMachine() {
        NewSessionActivity a = openFromMain(R.id.new_session_button);
        EditText address = a.findViewById(R.id.address_input);
        address.setText("Jetting Test");
        address.requestFocus();
        // Moving focus away from the address field applies the same autofill as Done.
        a.findViewById(R.id.firma_input).requestFocus();
        assertEquals("Example AB", text(a, R.id.firma_input));
        Spinner machines = a.findViewById(R.id.machine_spinner);
        // The plain test address offers one machine, while "t all" offers every Machine value.
        assertEquals(1, machines.getCount()); // TriggAir only

        address.setText("t all");
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Jetting Test", text(a, R.id.address_input));
        assertEquals(Machine.values().length, machines.getCount());
    }

    /** Opens the catalogue from the form, taps an entry and hands the result back. */
    private void pick(NewSessionActivity a, int fieldId, int position) {
        // Tapping the field starts the catalogue for a result. The catalogue is built from that
        // request, and its result is handed back to the form by hand.
        a.findViewById(fieldId).performClick();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        PipeCableMenuActivity menu = Robolectric.buildActivity(PipeCableMenuActivity.class, request).setup().get();
        ListView list = menu.findViewById(R.id.item_list);
        list.performItemClick(null, position, position);
        assertTrue(menu.isFinishing());
        shadowOf(a).receiveResult(request, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
    }

    @Test
    public void pickingPipeAndCableFromTheCatalogueFillsTheForm() {
        CsvFileHandler csv = CsvFileHandler.getInstance(app);
        csv.addOrUpdateCableItem(new CableItem(new String[]{"Prysmian", "Flextube", "48", "6.0", "-30", "60", "800", "10"}, app), -1, app);
        csv.addOrUpdatePipeItem(new PipeItem(new String[]{"Rehau", "Speedpipe", "10", "14", "-20", "60", "900", "12", "X", ""}, app), -1, app);
        NewSessionActivity a = openFromMain(R.id.new_session_button);

        // Position 1 is expected to be the entry added above, as the later checks for Prysmian and
        // Rehau show. Each pick also becomes the catalogue's last cable or pipe.
        pick(a, R.id.kabel_hersteller, 1);
        pick(a, R.id.rohr_hersteller, 1);

        assertEquals("Prysmian", text(a, R.id.kabel_hersteller));
        assertEquals("Flextube", text(a, R.id.kabel_typ));
        assertEquals("Rehau", text(a, R.id.rohr_hersteller));
        assertEquals(csv.getCableItem(1).getIdentifier(), csv.getLastCable());
        assertEquals(csv.getPipeItem(1).getIdentifier(), csv.getLastPipe());
    }

    @Test
    public void emptySessionNeitherLoadsNorSavesTheForm() {
        SharedPreferences form = app.getSharedPreferences(SessionFormLoader.PREF_FORM, 0);
        form.edit().putString("view_firma_input", "Old AB").commit();

        NewSessionActivity a = openFromMain(R.id.newEmptySession);
        // The empty-session button ignores the stored form, so the field starts blank.
        assertEquals("", text(a, R.id.firma_input));
        ((EditText) a.findViewById(R.id.firma_input)).setText("New AB");
        controller.pause().stop();
        // Stopping the empty session does not save either, so the old value is still stored.
        assertEquals("Old AB", form.getString("view_firma_input", null));
    }

    @Test
    public void crashTestSessionIsLockedWithoutLicence() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.crashTestSession).performClick();
        // Without a licence the crash-test button starts nothing and leaves crash_session unset.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(app.getSharedPreferences("NewSession", 0).getBoolean("crash_session", false));
    }

    @Test
    public void storedChartOffersRestoreWhichResumesTheSessionAndNewClearsIt() {
        // Storing a received Start line makes chart data exist, which is what triggers the restore
        // question on MainActivity's next start.
        ChartHelper.appendReceivedInfo(app, ReceivedInfo.parseOrNull("Start:;5;20;100;3;10;90", null));
        // The cable picked for the running session.
        CsvFileHandler catalogue = CsvFileHandler.getInstance(app);
        catalogue.savePrefsLastCable(catalogue.getCableItem(0).getIdentifier(), app);

        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = first.get();
        assertEquals("Stored session found. Restore or start from new ?", message(dialog()));
        tap(AlertDialog.BUTTON_POSITIVE);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NewSessionActivity.class.getName(), next.getComponent().getClassName());
        NewSessionActivity a = Robolectric.buildActivity(NewSessionActivity.class, next).setup().get();
        // On restore the form moves on to CurrentSessionActivity by itself within two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(CurrentSessionActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        first.pause().stop().destroy();
        shadowOf(a).clearNextStartedActivities();
        // With no cable stored for the running session the stored chart still resumes it.
        catalogue.savePrefsLastCable("", app);
        // The same restore intent is run again after the stored cable has been emptied; the stored
        // chart still leads to the session.
        a = Robolectric.buildActivity(NewSessionActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(CurrentSessionActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class).setup();
        // Choosing New on a fresh MainActivity clears the stored chart data.
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ChartHelper.hasSavedChartData(app));
    }
}
