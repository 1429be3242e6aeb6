/*
 * These tests prepare a finished session by committing form preferences and storing one received
 * line. They then build the end-session screen over it. They check which fields can be edited, the
 * length worked out from the start and end metre counts, the licence check on both save buttons,
 * and the two-step delete that drops the stored chart and returns to the main screen.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 16: the end-session screen over the saved form of the session that ran. */
public class EndSessionTest extends AppTest {
    private EndSessionActivity a;

    @Before
    public void sessionThatRan() {
        app.getSharedPreferences(SessionFormLoader.PREF_FORM, 0).edit()
                .putString("view_firma_input", "Example AB")
                .putString("view_kabel_meterzahlen_start_input", "120")
                .commit();
        // This stored line makes hasSavedChartData true. The later tests check that it is kept or
        // cleared.
        ChartHelper.appendReceivedInfo(app, ReceivedInfo.parseOrNull("Start:;5;20;100;3;10;90", null));
        a = Robolectric.buildActivity(EndSessionActivity.class).setup().get();
        idle();
    }

    @Test
    public void savedFormIsReadOnlyButRemarksAndEndMetreAndItComputesTheLength() {
        EditText company = a.findViewById(R.id.firma_input);
        assertEquals("Example AB", company.getText().toString());
        // Fields taken from the saved form cannot take focus; remarks and the end metre count can.
        assertFalse(company.isFocusable());
        assertTrue(a.findViewById(R.id.bemerkungen_input).isFocusable());
        EditText end = a.findViewById(R.id.kabel_meterzahlen_ende_input);
        assertTrue(end.isFocusable());

        end.setText("450");
        // Start 120 and end 450 give 330. End 20 gives 100, so the length is the distance between
        // the two counts whichever is larger.
        assertEquals("330", NewSessionTest.text(a, R.id.strecke_input));
        end.setText("20");
        assertEquals("100", NewSessionTest.text(a, R.id.strecke_input));
    }

    @Test
    public void saveAndSaveAndSendNeedALicence() {
        ((EditText) a.findViewById(R.id.kabel_meterzahlen_ende_input)).setText("450");
        // Without a licence, each save button shows the same dialog instead of saving.
        for (int button : new int[]{R.id.save_and_back_button, R.id.save_and_send_button}) {
            a.findViewById(button).performClick();
            assertEquals("License required", NewSessionTest.message(NewSessionTest.dialog()));
            NewSessionTest.dialog().dismiss();
        }
        // Neither button started an activity, and the stored chart is still there.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(ChartHelper.hasSavedChartData(app));
    }

    @Test
    public void deleteAsksThenDropsTheStoredChartAndReturnsToMain() {
        a.findViewById(R.id.delete_this_session_button).performClick();
        assertEquals(a.getString(R.string.end_session_delete_question), NewSessionTest.message(NewSessionTest.dialog()));
        // The negative button keeps the chart. Only the positive button on the second try drops it
        // and opens the main screen.
        NewSessionTest.tap(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(ChartHelper.hasSavedChartData(app));

        a.findViewById(R.id.delete_this_session_button).performClick();
        NewSessionTest.tap(AlertDialog.BUTTON_POSITIVE);
        assertFalse(ChartHelper.hasSavedChartData(app));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
