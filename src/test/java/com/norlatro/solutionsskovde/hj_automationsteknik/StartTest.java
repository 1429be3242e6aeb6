/*
 * Starts MainActivity with no licence key stored and checks, once the main looper has settled, the
 * version label, the visible licence button and a showing licence dialog.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {
    @Test
    public void mainActivityShowsVersionAndWithoutKeyTheLicenceDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work that startup posts, so the dialog is showing before the asserts.
        idle();

        assertEquals("V0.8", ((TextView) activity.findViewById(R.id.versionNumber)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_license).getVisibility());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
