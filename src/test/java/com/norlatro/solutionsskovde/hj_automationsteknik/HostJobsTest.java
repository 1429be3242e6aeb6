/*
 * These tests run the update check and the video sync against HostStandIn, which serves the
 * test-www directory on port 443. Each test writes the files it needs with put, then drives
 * MainActivity or NewSessionActivity. It then waits with await for the dialog or status text the
 * app's background work produces. empty runs before and after every test, so the directory starts
 * and ends empty. The sync tests also register MediaStoreStandIn, so the app's query for local
 * videos lists the real folder.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import host.HostStandIn;

/**
 * The update check and the video sync against the host stand-in (stubs/host), which the test JVM
 * reaches through its hosts file and trust store.
 */
public class HostJobsTest extends AppTest {
    private static final Path WWW = HOST_DIR.resolve("test-www");

    @Before
    public void serve() throws IOException {
        // Anything left behind is cleared before the server starts serving.
        empty();
        HostStandIn.serve(WWW, HOST_DIR, 443);
    }

    /** The server lives on for the JVM's later tests, which must find no update there. */
    @After
    public void empty() throws IOException {
        if (Files.exists(WWW)) {
            try (var files = Files.walk(WWW)) {
                // Reverse path order puts children before their parents, so each directory is
                // already empty when it is deleted. The try closes the walk's stream.
                files.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
            }
        }
        // The root is recreated so the server and put always find it.
        Files.createDirectories(WWW);
    }

    private static File put(String path, String content, long lastModified) throws IOException {
        File file = WWW.resolve(path).toFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // 0 leaves the time of writing. A positive value sets the file time that the sync
        // compares.
        if (lastModified > 0) file.setLastModified(lastModified);
        return file;
    }

    private static Dialog awaitNewDialog(Dialog previous) {
        // The app's dialogs come from background work, so this waits for a dialog other than
        // previous that is also showing.
        await(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aNewerVersionShowsTheUpdateButtonWhoseTapShowsTheUpdateDialog() throws IOException {
        // The apkUrl is relative and is resolved against the host's updates path, as the final
        // assertion shows.
        put("updates/latest_version.json", "{\"versionCode\":9,\"versionName\":\"0.9\",\"apkUrl\":\"app.apk\"}", 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button update = activity.findViewById(R.id.update_button);

        await(() -> update.getVisibility() == View.VISIBLE);
        // The button shows "V", the versionName and the arrow.
        assertEquals("V0.9⬇️", update.getText().toString());

        // The dialog shown at start is kept, so the wait below needs a different one.
        Dialog licence = ShadowDialog.getLatestDialog();
        // This drains the queued start intents, so the next one read comes from the update dialog.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the permission request at start
        }
        update.performClick();
        AlertDialog dialog = (AlertDialog) awaitNewDialog(licence);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("https://files.example/updates/app.apk"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void updatebetaInTheAddressFieldChecksTheBetaHost() throws IOException {
        // The beta check reads a different path on the host than the normal update check.
        put("fiber_test/jetlogger_bt/latest_version.json", "{\"versionCode\":10,\"versionName\":\"1.0b\",\"apkUrl\":\"b.apk\"}", 0);
        NewSessionActivity activity = Robolectric.buildActivity(NewSessionActivity.class).setup().get();
        EditText address = activity.findViewById(R.id.address_input);
        Dialog before = ShadowDialog.getLatestDialog();

        address.setText("updatebeta");
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // The command word is cleared from the field instead of being kept as an address.
        assertEquals("", address.getText().toString());
        AlertDialog dialog = (AlertDialog) awaitNewDialog(before);
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.update_available_title, "1.0b"), title.getText().toString());
    }

    @Test
    public void syncDeletesDownloadsAndUpdatesVideosThenOneIsPlayed() throws IOException {
        // The provider is registered under the MediaStore authority, so the app's video queries
        // reach MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        File folder = new File((String) ReflectionHelpers.getStaticField(VideoSyncManager.class, "VIDEO_DIRECTORY"));
        folder.mkdirs();
        // old.mp4 exists only on the device and must be deleted.
        File old = new File(folder, "old.mp4");
        Files.write(old.toPath(), new byte[]{1});
        File stale = new File(folder, "same.mp4");
        Files.write(stale.toPath(), new byte[]{2});
        // same.mp4 is older on the device than on the host, so it is updated. new.mp4 exists only
        // on the host and is downloaded. Each count in the summary is therefore 1.
        stale.setLastModified(1_600_000_000_000L);
        put("logger_bt/Videos/same.mp4", "same, newer", 1_700_000_000_000L);
        put("logger_bt/Videos/new.mp4", "new video", 1_650_000_000_000L);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.video_button).performClick();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AlertDialog sync = (AlertDialog) awaitNewDialog(popup);
        String summary = ((TextView) sync.findViewById(android.R.id.message)).getText().toString();
        assertTrue(summary, summary.contains(activity.getString(R.string.delete_files, 1)));
        assertTrue(summary, summary.contains(activity.getString(R.string.download_files, 1)));
        assertTrue(summary, summary.contains(activity.getString(R.string.update_files, 1)));
        sync.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        File fresh = new File(folder, "new.mp4");
        TextView status = ReflectionHelpers.getField(activity.videoSyncManager, "statusTextView");
        await(() -> activity.getString(R.string.sync_completed).contentEquals(status.getText()));
        assertFalse(old.exists());
        assertArrayEquals("new video".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(fresh.toPath()));
        // The downloaded file takes the host's modification time, and so does the updated one.
        assertEquals(1_650_000_000_000L, fresh.lastModified());
        assertEquals(1_700_000_000_000L, stale.lastModified());

        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "player";
        player.activityInfo.name = "Player";
        // A player is registered for exactly this view intent, so the click below resolves to an
        // activity.
        Intent play = new Intent(Intent.ACTION_VIEW).setDataAndType(androidx.core.content.FileProvider
                .getUriForFile(app, app.getPackageName() + ".provider", fresh), "video/mp4");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(play, player);
        ListView list = findListView(popup.getWindow().getDecorView());
        // Two videos remain. The provider sorts them by path, so position 0 is new.mp4.
        assertEquals(2, list.getAdapter().getCount());
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the permission request at start
        }
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertTrue(started.filterEquals(play));
    }

    @Test
    public void aSyncWithNoListingFromTheHostEndsSoAnotherCanStart() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.video_button).performClick();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView status = ReflectionHelpers.getField(activity.videoSyncManager, "statusTextView");
        String inProgress = activity.getString(R.string.sync_in_progress);

        // The second attempt can start only if the first one, which finds no listing, released its
        // in-progress state. Each attempt shows the in-progress text and then clears it.
        for (int attempt = 0; attempt < 2; attempt++) { // the host serves no list_videos.php
            popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(inProgress, status.getText().toString());
            await(() -> status.getText().length() == 0);
        }
    }

    private static ListView findListView(View view) {
        // The search is depth-first and returns the first ListView found, or null when there is
        // none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findListView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The device's media index: lists the files under the folder that the query names. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media.DATA});
            // The query's first argument is a folder path with "%" wildcards. Stripping them gives
            // the folder. A missing folder gives null and an empty cursor.
            File[] files = new File(args[0].replace("%", "")).listFiles();
            if (files != null) {
                // Sorting fixes the order of the rows, which the popup's list follows.
                java.util.Arrays.sort(files);
                for (File file : files) cursor.addRow(new Object[]{file.getAbsolutePath()});
            }
            return cursor;
        }

        /**
         * The other operations do nothing and report nothing changed.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
