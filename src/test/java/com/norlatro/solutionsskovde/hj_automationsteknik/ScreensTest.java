/*
 * Gives the main-screen tests a way to pick a shown AndroidX AlertDialog by the start of its
 * message, since other dialogs can be on screen at the same time.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

/** Base of the main-screen tests: finds dialogs. */
public abstract class ScreensTest extends AppTest {
    /** The latest shown AndroidX dialog whose message starts so (the update check may show its own). */
    protected static AlertDialog dialogSaying(String message) {
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView text = d instanceof AlertDialog ? d.findViewById(android.R.id.message) : null;
            // found is overwritten on every match, so the last matching dialog in shown order
            // wins; the result is null when none matches.
            if (text != null && text.getText().toString().startsWith(message)) found = (AlertDialog) d;
        }
        return found;
    }
}
