package com.norlatro.solutionsskovde.hj_automationsteknik;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small helper that assembles UTF-8 text lines from incoming byte chunks.
 *
 * <p>Lines are delimited by LF; carriage returns are dropped, so CRLF endings behave like LF.
 * When a line reaches {@value #MAX_LINE} bytes the internal buffer is reset to limit
 * memory usage.</p>
 */
public class LineAssembler {
    /**
     * Maximum number of bytes stored in a single logical line. Reaching this limit
     * causes the current buffer to be reset.
     */
    private static final int MAX_LINE = 4096;

    /** Internal buffer used to accumulate bytes until a newline is seen. */
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream(256);

    /**
     * Callback interface invoked for each assembled line. Implementations run on
     * the caller's thread; keep the callback lightweight or offload heavy work.
     */
    public interface LineCb {
        /**
         * Called when a complete line has been assembled. The provided string
         * contains no CR or LF characters.
         *
         * @param line the decoded UTF-8 line
         */
        void onLine(String line);
    }

    /**
     * Feed a chunk of bytes into the assembler. Complete lines delimited by '\n'
     * are decoded using UTF-8 and delivered to the provided callback.
     *
     * <p>This method is synchronized on the instance.</p>
     *
     * @param b     byte array containing data (may be null)
     * @param len   number of valid bytes in {@code b}; must be > 0 to be processed
     * @param cb    callback invoked for each assembled line (may be null to ignore)
     */
    public synchronized void push(byte[] b, int len, LineCb cb) {
        // Nothing is buffered when the callback is null, so the bytes of a partial line in that
        // chunk are not carried over to the next call.
        if (b == null || len <= 0 || cb == null) return;

        // Only the first len bytes are read. A partial line stays in buf across calls and is
        // finished by a later push.
        for (int i = 0; i < len; i++) {
            byte x = b[i];

            // Ignore carriage returns so that CRLF line endings are handled like LF.
            if (x == '\r') continue;

            // Two LFs in a row still deliver an empty line. When a line passes MAX_LINE, the byte
            // that finds the buffer full clears it and is itself dropped, so only the later tail
            // is delivered.
            if (x == '\n') {
                // End of line: decode accumulated bytes to UTF-8 string and deliver to callback.
                String line = buf.toString(StandardCharsets.UTF_8);
                // The buffer is reset before the callback runs, so a callback that re-enters push
                // on this instance starts from an empty line.
                buf.reset();
                cb.onLine(line);
            } else {
                // Normal byte: append to buffer unless we've hit the MAX_LINE safety limit.
                if (buf.size() < MAX_LINE) buf.write(x);
                else buf.reset(); // drop the overly long line to protect memory
            }
        }
    }
}
