/*
 * Drives the screen that lists saved PDF reports through Robolectric. Files are written into the
 * folder PdfTools reports, the screen is opened from MainActivity's button, and then its rows,
 * send button and delete button are clicked to check the intents and dialogs they produce. The
 * helpers read rows through the ListView's adapter instead of laid-out children, so every position
 * can be inspected without a layout pass. The second test swaps the folder for a plain file, which
 * checks that an unlistable folder leaves the screen empty and its buttons inert.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 13: the saved PDF reports. */
public class OldSessionsTest extends ScreensTest {
    /**
     * Content URI prefix under which each report is expected to be shared; the bare file name
     * follows it.
     */
    private static final String PROVIDER = "content://com.norlatro.solutionsskovde.hj_automationsteknik.provider/reports/";

    private static View row(OldSessionsActivity old, int position) {
        ListView list = old.findViewById(R.id.old_sessions_list);
        // Builds a fresh row with no convertView on every call. The tests click these fresh rows,
        // so they depend on the adapter attaching its click and check listeners inside getView.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> shown(OldSessionsActivity old) {
        ListView list = old.findViewById(R.id.old_sessions_list);
        List<String> names = new ArrayList<>();
        // Collects the name column in adapter order; an empty adapter gives an empty list.
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((TextView) row(old, i).findViewById(R.id.old_session_name)).getText().toString());
        }
        return names;
    }

    private static Intent sent(OldSessionsActivity old) {
        // Send must start a chooser that wraps the real send intent. The asserts below fail the
        // test otherwise, so every caller gets back an intent already checked for PDF type and the
        // read grant.
        old.findViewById(R.id.send_button).performClick();
        Intent chooser = shadowOf(old).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        // Without the read grant, the receiving app could not open the provider URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return send;
    }

    @Test
    public void savedReportsAreListedOpenedSentAndDeleted() throws Exception {
        File dir = new File(PdfTools.getInstance(app).retrieveDirectoryPath());
        File a = new File(dir, "a.PDF"), b = new File(dir, "b.pdf");
        // b is written before a, and a text file is added. The expected list shows a.PDF before
        // b.pdf, drops notes.txt, and counts the upper-case extension as a PDF.
        for (File f : new File[]{b, a, new File(dir, "notes.txt")}) Files.writeString(f.toPath(), "%PDF");

        MainActivity main = startMain().get();
        main.findViewById(R.id.old_sessions_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OldSessionsActivity.class.getName(), intent.getComponent().getClassName());
        // The screen is built from the intent MainActivity actually started, so it opens exactly
        // as the button opens it.
        OldSessionsActivity old = Robolectric.buildActivity(OldSessionsActivity.class, intent).setup().get();
        assertEquals(List.of("a.PDF", "b.pdf"), shown(old));

        row(old, 0).findViewById(R.id.old_session_name).performClick();
        Intent view = shadowOf(old).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(PROVIDER + "a.PDF"), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Checking row 1 alone gives one ACTION_SEND with a single stream. Checking row 0
        // afterwards on another freshly built row adds to the selection, which shows that the
        // selection is kept outside the row views.
        row(old, 1).findViewById(R.id.old_session_check).performClick();
        Intent one = sent(old);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals(Uri.parse(PROVIDER + "b.pdf"), one.getParcelableExtra(Intent.EXTRA_STREAM));

        row(old, 0).findViewById(R.id.old_session_check).performClick();
        Intent both = sent(old);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, both.getAction());
        assertEquals(2, both.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Deleting asks first. The looper is idled so the dialog is showing before it is looked
        // up, and again after the positive button so the deletion and list refresh have run.
        old.findViewById(R.id.delete_button).performClick();
        idle();
        dialogSaying(old.getString(R.string.delete_reports_question)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only the two checked reports are asserted gone; notes.txt was never selectable.
        assertFalse(a.exists() || b.exists());
        assertEquals(List.of(), shown(old));
    }

    @Test
    public void noReportsOrNoFolderGiveAnEmptyList() throws Exception {
        File dir = new File(PdfTools.getInstance(app).retrieveDirectoryPath());
        // Nothing was written in this test, so the folder holds no reports and the list is empty.
        OldSessionsActivity old = Robolectric.buildActivity(OldSessionsActivity.class).setup().get();
        assertEquals(List.of(), shown(old));

        // A file where the folder should be: the folder cannot be listed.
        assertTrue(dir.delete() && dir.createNewFile());
        // RetrieveExistingPDFs answers null when the path is a file rather than a folder; the
        // screen must treat that null like no reports.
        assertNull(PdfTools.getInstance(app).RetrieveExistingPDFs());
        old = Robolectric.buildActivity(OldSessionsActivity.class).setup().get();
        assertEquals(List.of(), shown(old));
        // With nothing listed, send starts no activity and delete shows no dialog.
        old.findViewById(R.id.send_button).performClick();
        old.findViewById(R.id.delete_button).performClick();
        assertNull(shadowOf(old).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
