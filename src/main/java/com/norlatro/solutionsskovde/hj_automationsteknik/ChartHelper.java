package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Hjälparklass för att hantera lagring av grafdata.
 * ChartHelper appends all incoming ReceivedInfo objects to a single file: active_session.ndjson.
 * Use clearSavedGraph(context) to delete the file.
 *
 * Functions included:
 * - appendReceivedInfo(context, rInfo) -> Append object as one JSON line.
 * - streamSavedReceivedInfo(context, receiver) -> Simply streams through the entire file.
 * - hasSavedChartData(context) -> Whether the data logging file exists and is non-empty
 * - clearSavedGraph(context) -> Erase the data logging file
 */
public class ChartHelper {
    private static final String TAG = "ChartHelper";
    private static final String DIR_NAME = "chart_sessions";
    private static final String ACTIVE_FILE = "active_session.ndjson";
    /**
     * One lock guards every write, truncate and read of the single file, so appends never
     * interleave with a stream or a clear.
     */
    private static final Object FILE_LOCK = new Object();
    private static final Gson gson = GsonUtils.getGson();

    public interface Receiver<T> {
        void accept(T item);
    }

    // ------------------ Append ------------------
    public static void appendReceivedInfo(Context context, ReceivedInfo rInfo) {
        synchronized (FILE_LOCK) {
            File f = getActiveFile(context);
            File parent = f.getParentFile();
            if (!parent.exists()) {
                if (!parent.mkdirs()) Log.e(TAG, "Kunde inte skapa katalog: " + parent);
            }

            // Each record must be exactly one line. This relies on the Gson instance emitting no
            // raw newlines; otherwise the reader sees the pieces as separate lines.
            String json = gson.toJson(rInfo) + "\n";

            // Append mode keeps earlier records. If mkdirs failed above, opening throws and this
            // record is lost with only a log entry.
            try (FileOutputStream fos = new FileOutputStream(f, true);
                 OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                 BufferedWriter writer = new BufferedWriter(osw)) {
                writer.write(json);
                writer.flush();
                // flush moves the buffered text into the stream first, then sync forces it to
                // storage so the record survives a crash right after this call. Swapping the two
                // would sync nothing new.
                fos.getFD().sync();
            } catch (IOException e) {
                Log.e(TAG, "appendReceivedInfo failed", e);
            }
        }
    }

    // ------------------ Check if Chart has saved data ------------------
    public static boolean hasSavedChartData(Context context) {
        File f = getActiveFile(context);
        // This check takes no lock. A file truncated by clearSavedGraph counts as no data because
        // its length is 0.
        return f.exists() && f.length() > 0;
    }

    // ------------------ Delete saved file ------------------
    public static void clearSavedGraph(Context context) {
        synchronized (FILE_LOCK) {
            File f = getActiveFile(context);
            if (f.exists()) {
                // If delete fails, truncating to zero bytes still makes hasSavedChartData return
                // false and streaming yield nothing.
                if (!f.delete()) {
                    // fallback: truncate
                    try (FileOutputStream fos = new FileOutputStream(f, false)) {
                        // empty
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to clear file", e);
                    }
                }
            }
        }
    }

    // ------------------ Streaming ------------------
    /**
     * Streams every received info in the file; corrupt lines are skipped.
     */
    public static void streamSavedReceivedInfo(Context context, Receiver<ReceivedInfo> receiver) {
        File f = getActiveFile(context);
        if (!f.exists()) return;

        // The receiver runs while FILE_LOCK is held, so appends and clears from other threads wait
        // until the whole file has been streamed.
        synchronized (FILE_LOCK) {
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {

                String line;
                while ((line = br.readLine()) != null) {
                    if (line.isEmpty()) continue;
                    // A malformed line, e.g. a partly written last record, is logged and skipped
                    // so one bad record does not stop the rest.
                    try {
                        ReceivedInfo rInfo = gson.fromJson(line, ReceivedInfo.class);
                        if (rInfo != null) {
                            receiver.accept(rInfo);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Ignorerar korrupt rad i NDJSON: " + e.getMessage());
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "streamSavedReceivedInfo failed", e);
            }
        }
    }

    // ------------------ Active logging file path ------------------
    private static File getActiveFile(Context context) {
        // Resolves to <filesDir>/chart_sessions/active_session.ndjson in app-internal storage.
        File dir = new File(context.getFilesDir(), DIR_NAME);
        return new File(dir, ACTIVE_FILE);
    }
}
