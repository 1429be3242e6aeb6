/*
 * Keeps a local movies folder in step with a video list served over HTTP, and shows the local
 * copies in a popup that can play them. showVideoPopup lists what loadDownloadedVideos finds
 * through MediaStore; its sync button sets isSyncing and calls checkAndSyncVideos. That method
 * fetches the server JSON into serverVideos on a worker thread, compares it with the local files
 * by name and file time, and posts showSyncDialog to the main thread. Confirming runs syncVideos,
 * which deletes, downloads and updates in that order and refreshes the popup list after each
 * change. The sync callbacks write to statusTextView and videoAdapter, which only showVideoPopup
 * creates, so the popup must be shown first.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoSyncManager {
    private final Context context;
    /**
     * URLs are built by plain concatenation (list URL and each download URL are this prefix plus a
     * name), so it must end with a slash.
     */
    private static final String SERVER_URL = "https://files.nordvik.example/logger_bt/Videos/";
    private static final String SERVER_JSON_LIST = "list_videos.php";
    /**
     * Ends with a slash so that a file path is just this plus a name; the same string serves as
     * the LIKE filter and the prefix check in loadDownloadedVideos.
     */
    private static final String VIDEO_DIRECTORY = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
            .getAbsolutePath() + "/JettingVideos_BT/";

    /**
     * Absolute paths in MediaStore query order, rebuilt by every loadDownloadedVideos call; a
     * popup row position is used directly as an index into this list.
     */
    public final List<String> videoList = new ArrayList<>();
    /**
     * Keyed by the server file name, which is compared with File.getName() of local paths; if the
     * JSON repeats a name, the later entry wins.
     */
    private final Map<String, VideoInfo> serverVideos = new HashMap<>();
    /**
     * While true, a second sync cannot start and tapping a video does nothing. It is cleared on
     * cancel, on close, when nothing needs syncing or the server list is empty, and when
     * syncVideos ends.
     */
    private boolean isSyncing = false;
    private ArrayAdapter<String> videoAdapter;
    private TextView statusTextView;
    private AlertDialog videoDialog = null;
    private AlertDialog syncDialog = null;

    public VideoSyncManager(Context context) {
        this.context = context;
        checkVideoPermissions();
    }

    /**
     * Expects a JSON object whose "videos" array holds objects with "name", "size_bytes" and
     * "last_modified". The map is cleared first, so a non-200 reply, a timeout or a parse error
     * leaves it empty, and a bad entry leaves only the entries put before it.
     */
    private void fetchServerFileList() {
        serverVideos.clear();
        try {
            URL url = new URL(SERVER_URL + SERVER_JSON_LIST);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Connect and read each give up after 5000 ms, and the exception lands in the catch
            // below.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e("SyncVideos", "Servern svarade med kod: " + responseCode);
                conn.disconnect();
                return;
            }

            // Lines are joined without newlines, which JSON parsing tolerates because newlines are
            // only whitespace between tokens.
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            } finally {
                conn.disconnect();
            }

            JSONObject json = new JSONObject(response.toString());
            JSONArray videos = json.getJSONArray("videos");

            for (int i = 0; i < videos.length(); i++) {
                JSONObject videoObj = videos.getJSONObject(i);
                String name = videoObj.getString("name");
                long size = videoObj.getLong("size_bytes");
                long lastModified = videoObj.getLong("last_modified");
                serverVideos.put(name, new VideoInfo(name, size, lastModified));
            }

            Log.d("SyncVideos", "Hämtade " + serverVideos.size() + " filer från servern.");
        } catch (Exception e) {
            Log.e("SyncVideos", "Fel vid hämtning av videolista", e);
        }
    }

    /**
     * Only files that MediaStore has indexed show up here, which is why downloadFile asks the
     * media scanner to scan each new file.
     */
    public void loadDownloadedVideos() {
        videoList.clear();

        Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Video.Media.DATA + " LIKE ?";
        // The pattern has % on both sides and so also matches the folder name in the middle of a
        // longer path; the startsWith check below narrows this to files under VIDEO_DIRECTORY
        // itself.
        String[] selectionArgs = {"%" + VIDEO_DIRECTORY + "%"}; // Sökfilter

        String[] projection = {
                MediaStore.Video.Media.DATA // Kolla att vi alltid hämtar sökvägen
        };

        // The cursor is closed by try-with-resources; a null cursor leaves videoList empty. Index
        // 0 is DATA, the only column in the projection.
        try (Cursor cursor = context.getContentResolver().query(
                collection,
                projection,
                selection,
                selectionArgs,
                null
        )) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String filePath = cursor.getString(0);
                    if (filePath != null && filePath.startsWith(VIDEO_DIRECTORY)) {
                        videoList.add(filePath);
                    }
                }
            }
        }
        Log.d("VideoSync", "Lokala Nordvik-videor hittade: " + videoList.size());
    }


    /**
     * An empty server list, including one left empty by a failed fetch, ends the check before
     * anything is deleted, and the popup can sync and play again.
     */
    public void checkAndSyncVideos() {
        // The network call runs off the main thread, since HttpURLConnection on the main thread
        // throws NetworkOnMainThreadException; all UI changes are posted back through
        // runOnUiThread.
        new Thread(() -> {
            try {
                fetchServerFileList();
                if (serverVideos.isEmpty()) {
                    runOnUiThread(() -> {
                        statusTextView.setText("");
                        isSyncing = false;
                    });
                    return;
                }

                loadDownloadedVideos();

                // Local files are matched to server entries by bare file name; times come from
                // File.lastModified in milliseconds.
                List<String> localVideos = new ArrayList<>();
                Map<String, Long> localVideoTimestamps = new HashMap<>();
                for (String videoPath : videoList) {
                    File file = new File(videoPath);
                    String fileName = file.getName();
                    localVideos.add(fileName);
                    localVideoTimestamps.put(fileName, file.lastModified());
                }

                List<String> toDelete = new ArrayList<>();
                List<String> toDownload = new ArrayList<>();
                List<String> toUpdate = new ArrayList<>();
                long totalSize = 0;

                // Anything on disk that the server no longer lists is marked for deletion;
                // deletions add nothing to totalSize.
                for (String local : localVideos) {
                    if (!serverVideos.containsKey(local)) {
                        toDelete.add(local);
                    }
                }

                for (Map.Entry<String, VideoInfo> entry : serverVideos.entrySet()) {
                    String name = entry.getKey();
                    VideoInfo info = entry.getValue();

                    if (!localVideos.contains(name)) {
                        toDownload.add(name);
                        totalSize += info.sizeBytes;
                    } else {
                        // The key is present because localVideos and localVideoTimestamps are
                        // filled in the same loop. Only a strictly greater server time counts;
                        // downloadFile copies the server time onto the file, so the same entry
                        // compares equal on the next check.
                        long localTimestamp = localVideoTimestamps.get(name);
                        if (info.lastModified > localTimestamp) {
                            toUpdate.add(name);
                            totalSize += info.sizeBytes;
                        }
                    }
                }

                boolean needsSync = !toDelete.isEmpty() || !toDownload.isEmpty() || !toUpdate.isEmpty();
                // Copied into a local that never changes so the lambda can capture it.
                long finalTotalSize = totalSize;

                runOnUiThread(() -> {
                    if (needsSync) {
                        // Visa dialog endast om det finns något att synka
                        showSyncDialog(toDelete, toDownload, toUpdate, finalTotalSize);
                    } else {
                        // Ingen synk behövs – visa toast
                        Toast.makeText(context, context.getString(R.string.no_sync_needed), Toast.LENGTH_SHORT).show();
                        statusTextView.setText(context.getString(R.string.no_sync_needed));
                        isSyncing = false;
                    }
                });


            } catch (Exception e) {
                Log.e("SyncVideos", "Error during sync check", e);
            }
        }).start();
    }

    /**
     * Runs on the main thread; each count line appears only when its list is non-empty, and the
     * lists are kept for the confirm button.
     */
    private void showSyncDialog(List<String> toDelete, List<String> toDownload, List<String> toUpdate, long totalSize) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.sync_required);

        // Locale.US fixes the decimal point; for example 157286400 bytes gives "150.00 MB".
        String sizeMB = String.format(Locale.US, "%.2f MB", totalSize / (1024.0 * 1024.0));
        StringBuilder summary = new StringBuilder();

        if (!toDelete.isEmpty()) summary.append(context.getString(R.string.delete_files, toDelete.size())).append("\n");
        if (!toDownload.isEmpty()) summary.append(context.getString(R.string.download_files, toDownload.size())).append("\n");
        if (!toUpdate.isEmpty()) summary.append(context.getString(R.string.update_files, toUpdate.size())).append("\n");
        summary.append("\n").append(context.getString(R.string.total_download_size, sizeMB));

        // The limit is 104857600 bytes, which still fits in an int; only totals strictly above it
        // add the warning, so 150 MB shows it and exactly 100 MB does not.
        if (totalSize > 100 * 1024 * 1024) summary.append("\n\n").append(context.getString(R.string.large_download_warning));

        builder.setMessage(summary.toString());
        // isSyncing stays true while syncVideos runs and is cleared when it finishes.
        builder.setPositiveButton(R.string.yes_sync, (dialog, which) -> syncVideos(toDelete, toDownload, toUpdate));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            isSyncing = false;
            dialog.dismiss();
        });

        syncDialog = builder.create();
        syncDialog.show();
    }

    /**
     * Writes to a ".part" file, renames it to the final path once complete, and then sets the file
     * time to the server value. Errors are logged and swallowed, so the caller moves on to the
     * next file; a broken download leaves any earlier copy under the final name as it was.
     */
    private void downloadFile(String fileName, long lastModified) {
        try {
            URL url = new URL(SERVER_URL + fileName);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");

            // The folder is created on first download, since MediaStore may not hold any file
            // there yet.
            File directory = new File(VIDEO_DIRECTORY);
            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    Log.e("VideoSync", "Misslyckades att skapa katalogen: " + VIDEO_DIRECTORY);
                    return;
                }
            }

            // The name comes from the server; the canonical-path check refuses names such as
            // "../x.mp4" that resolve outside the folder. Adding the separator stops a sibling
            // folder that merely shares the prefix from passing.
            File file = new File(VIDEO_DIRECTORY + fileName);
            String directoryPath = directory.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(directoryPath)) {
                Log.e("VideoSync", "Ogiltigt filnamn: " + fileName);
                conn.disconnect();
                return;
            }
            // The stream is written to a side file so the final name only ever points at a
            // complete file.
            File part = new File(file.getPath() + ".part");
            try (InputStream input = conn.getInputStream();
                 FileOutputStream output = new FileOutputStream(part)) {

                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
            } finally {
                conn.disconnect();
            }
            if (!part.renameTo(file)) throw new IOException("Kunde inte byta namn på " + part);
            file.setLastModified(lastModified);

            Log.d("VideoSync", "Laddade ner: " + fileName);
            // Asks the media scanner to index the file so that later MediaStore queries in
            // loadDownloadedVideos can list it.
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);

        } catch (Exception e) {
            Log.e("VideoSync", "Fel vid nedladdning av " + fileName, e);
        }
    }

    /**
     * Works on its own thread in three passes: deletions, then new files, then newer versions. A
     * name missing from serverVideos is skipped.
     */
    private void syncVideos(List<String> toDelete, List<String> toDownload, List<String> toUpdate) {
        new Thread(() -> {
            try {
                for (String delFile : toDelete) {
                    // Deletes by name inside VIDEO_DIRECTORY, matching the paths
                    // loadDownloadedVideos kept.
                    File file = new File(getVideoFilePath(delFile));
                    if (file.exists() && file.delete()) {
                        Log.d("SyncVideos", "Tog bort: " + delFile);
                        // Each change posts a refresh, so the popup list follows the sync file by
                        // file.
                        updateVideoList(); // Uppdatera listan efter varje borttagning
                    }
                }

                for (String newFile : toDownload) {
                    VideoInfo info = serverVideos.get(newFile);
                    if (info != null) {
                        downloadFile(newFile, info.lastModified);
                        updateVideoList(); // Uppdatera listan efter varje nedladdning
                    }
                }

                for (String updFile : toUpdate) {
                    VideoInfo info = serverVideos.get(updFile);
                    if (info != null) {
                        downloadFile(updFile, info.lastModified);
                        updateVideoList(); // Uppdatera listan efter varje uppdatering
                    }
                }

                // Cleared on the worker thread before the completion toast is posted.
                isSyncing = false;

                runOnUiThread(() -> {
                    Toast.makeText(context, R.string.sync_completed, Toast.LENGTH_SHORT).show();
                    if (statusTextView != null) statusTextView.setText(R.string.sync_completed);

                    if (syncDialog != null && syncDialog.isShowing()) {
                        syncDialog.dismiss();
                    }

                });

            } catch (Exception e) {
                Log.e("SyncVideos", "Fel vid synk", e);
                isSyncing = false;
            }
        }).start();
    }


    private String getVideoFilePath(String fileName) {
        return VIDEO_DIRECTORY + fileName;
    }

    /**
     * Each call makes a Handler on the main looper; posted actions run on the main thread in the
     * order they were posted.
     */
    private void runOnUiThread(Runnable action) {
        Handler mainHandler = new Handler(context.getMainLooper());
        mainHandler.post(action);
    }

    /**
     * Builds views, so it must be called on the main thread. Rows read "1. name.mp4" with
     * numbering from 1, in videoList order.
     */
    public void showVideoPopup() {
        loadDownloadedVideos();

        // Uppdatera adapter med en kopia av listan
        List<String> videoNames = new ArrayList<>();
        for (int i = 0; i < videoList.size(); i++) {
            videoNames.add((i + 1) + ". " + new File(videoList.get(i)).getName());
        }
        videoAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, videoNames);

        statusTextView = new TextView(context);
        statusTextView.setPadding(20, 20, 20, 20);
        statusTextView.setTextSize(16);
        // Reopening the popup during a running sync shows the in-progress text again.
        statusTextView.setText(isSyncing ? context.getString(R.string.sync_in_progress) : "");

        ListView listView = new ListView(context);
        listView.setAdapter(videoAdapter);
        listView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(300)
        ));
        // The adapter was built from videoList in the same order, so position indexes videoList
        // directly; taps are ignored while a sync runs.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (!isSyncing) {
                String selectedVideo = videoList.get(position);
                playVideo(selectedVideo);
            }
        });

        listView.setVerticalScrollBarEnabled(true);
        listView.setScrollbarFadingEnabled(false);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(30, 30, 30, 30);
        layout.addView(statusTextView);
        layout.addView(listView);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.select_video_to_play) + " (" + videoList.size() + ")");
        builder.setView(layout);
        // A null listener here and a listener set after show() keeps the popup open when the sync
        // button is tapped, because AlertDialog dismisses the dialog after a listener set through
        // the builder.
        builder.setPositiveButton(R.string.sync_videos, null);
        builder.setNegativeButton(R.string.close, (dialog, which) -> {
            isSyncing = false;
            dialog.dismiss();
        });

        // Spara referens till dialogen
        videoDialog = builder.create();
        videoDialog.show();

        // getButton returns null until show() has run, so this has to follow it.
        Button syncButton = videoDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        syncButton.setOnClickListener(v -> {
            if (!isSyncing) {
                isSyncing = true;
                statusTextView.setText(R.string.sync_in_progress);
                checkAndSyncVideos();
            }
        });
    }

    private int dpToPx(int dp) {
        // Example: 300 dp at density 2.0 gives 600 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }


    private void playVideo(String videoPath) {
        File videoFile = new File(videoPath);
        // The authority must match a FileProvider declared with package name plus ".provider"; the
        // content URI with a read grant is what lets another app open the file.
        Uri videoUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", videoFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(videoUri, "video/mp4");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Checking for a handler first avoids ActivityNotFoundException when no player is
        // installed.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, context.getString(R.string.no_video_player_installed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rescans on the main thread and refills the adapter in place, so the open popup updates
     * without being rebuilt.
     */
    private void updateVideoList() {
        runOnUiThread(() -> {
            loadDownloadedVideos();
            videoAdapter.clear();
            for (String videoPath : videoList) {
                String videoName = new File(videoPath).getName();
                videoAdapter.add(videoName);
            }
            videoAdapter.notifyDataSetChanged();
        });
        }

    /**
     * Called from the constructor. Returns true only when READ_MEDIA_VIDEO is already granted;
     * otherwise it asks with request code 1, and the answer arrives later in the activity's
     * onRequestPermissionsResult.
     */
    private boolean checkVideoPermissions() {
        // Kontrollera att vi verkligen har en Activity
        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            if (activity.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                activity.requestPermissions(new String[]{Manifest.permission.READ_MEDIA_VIDEO}, 1);
            }
        } else {
            Log.e("VideoSync", "Context är inte en Activity, kan inte begära behörigheter.");
        }
        return false;
    }
}
