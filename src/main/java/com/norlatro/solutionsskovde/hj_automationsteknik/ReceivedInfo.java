package com.norlatro.solutionsskovde.hj_automationsteknik;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parsed snapshot of a live telemetry "Start:;" frame.
 *
 * <p>Fields default to 0/empty until populated by
 * {@link #parseOrNull(String, java.time.Instant)}.</p>
 */
public class ReceivedInfo {
    float _metersPosition = 0.0f;   // Abspulen Strecke
    float _luftTemperatur = 0.0f;   // Luft Temperatur
    float _pushingForce = 0.0f;     // Schubkraft N
    float _ductPressure = 0.0f;     // Einblasdrück bar
    float _geschwindigkeit = 0.0f;  // Geschwindigkeit
    float _battery = 0.0f;          // Batterie
    String _zeit_dauer = "";        // Zeit Dauer
    float durationInMinutes = 0.0f; // numeric duration in minutes
    float _motorTemp = 0.0f;
    float _motorTempElectronics = 0.0f;

    Instant timeStamp = null;
    boolean V4GearLow = true;

    // Optional trailing
    List<Float> extras = Collections.emptyList();
    String extraText = "";

    /**
     * The extras list is copied so that changing the copy's list does not affect this object. The
     * Instant can be shared because it is immutable.
     */
    public ReceivedInfo copy() {
        ReceivedInfo r = new ReceivedInfo();

        r._metersPosition     = _metersPosition;
        r._luftTemperatur     = _luftTemperatur;
        r._pushingForce       = _pushingForce;
        r._ductPressure       = _ductPressure;
        r._geschwindigkeit    = _geschwindigkeit;
        r._battery            = _battery;
        r._motorTemp          = _motorTemp;
        r._motorTempElectronics          = _motorTempElectronics;
        r._zeit_dauer         = _zeit_dauer;
        r.durationInMinutes   = durationInMinutes;
        r.timeStamp           = timeStamp;
        r.V4GearLow           = V4GearLow;
        r.extras              = (extras == null || extras.isEmpty()) ? Collections.emptyList() : new ArrayList<>(extras);
        r.extraText           = extraText;
        return r;
    }

    private static final String PREFIX = "Start:;";

    /**
     * Returns null for null input, a missing prefix, fewer than six core values, or a non-numeric
     * core value. Text before the first "Start:;" is ignored. Example:
     * "Start:;12,5;20;300;8;1,2;95;41;39;Stopped" gives meters 12.5, speed 1.2, battery 95, motor
     * 41, electronics 39 and extraText "Stopped".
     */
    public static ReceivedInfo parseOrNull(String raw, Instant ts) {
        if (raw == null) return null;
        int start = raw.indexOf(PREFIX);
        if (start < 0) return null;

        final int n = raw.length();
        int pos = start + PREFIX.length();

        // First six numbers MUST be present and non-empty, separated by ';'
        float[] core = new float[6];
        for (int i = 0; i < 6; i++) {
            ParseResult pr = readToken(raw, pos, n);
            if (!pr.hasToken || pr.token.trim().isEmpty()) return null;
            try {
                core[i] = parseFloatLocale(pr.token.trim());
            } catch (NumberFormatException e) {
                return null;           // Core fields are mandatory
            }
            // When the sixth value ends the string without ';', pos becomes n and the optional
            // loop below is skipped.
            if (pr.delim == ';') {
                pos = pr.nextPos;
            } else {
                // If it’s not a ';', only allowed if this is the very last core field
                if (i < 5) return null;
                pos = pr.nextPos; // end of string
            }
        }

        // After 6 core numbers: any number of optional numeric fields,
        // then optional trailing text until end of message.
        List<Float> opts = new ArrayList<>();
        String extraStr = "";

        while (pos < n) {
            ParseResult pr = readToken(raw, pos, n);
            if (!pr.hasToken) break;
            String tok = pr.token.trim();
            // ";;" ends the numeric part, and whatever follows the empty token becomes extraText.
            if (tok.isEmpty()) {
                // Empty trailing token: we’re done; remaining (if any) is extra text
                if (pr.nextPos < n) extraStr = raw.substring(pr.nextPos);
                break;
            }
            try {
                opts.add(parseFloatLocale(tok));
                pos = pr.nextPos;
                if (pr.delim == '\0') {
                    // No delimiter → end of string
                    break;
                }
            } catch (NumberFormatException e) {
                // First non-number token starts trailing text; keep rest as a raw string
                extraStr = raw.substring(pos);
                break;
            }
        }

        ReceivedInfo r = new ReceivedInfo();
        r._metersPosition = core[0];
        r._luftTemperatur = core[1];
        r._pushingForce   = core[2];
        r._ductPressure   = core[3];
        r._geschwindigkeit= core[4];
        r._battery        = core[5];

        // Set _motorTemp and _motorTempElectronics only if their values exist, else set to a known invalid value.
        r._motorTemp    = -99.9f;
        r._motorTempElectronics = -99.9f;

        if (!opts.isEmpty()) {
            r._motorTemp = opts.get(0);

            if (opts.size() >= 2) {
                r._motorTempElectronics = opts.get(1);
            }
            if (opts.size() > 2) {
                // extras holds only the optional numbers after the two motor temperatures.
                // _zeit_dauer, durationInMinutes and V4GearLow keep their defaults.
                r.extras = new ArrayList<Float>(opts.subList(2, opts.size()));
            }
        }

        r.extraText = extraStr != null ? extraStr : "";
        r.timeStamp = ts;

        return r;
    }

    /** Token reader result; delim is ';' or '\0' when none */
    private record ParseResult(boolean hasToken, String token, char delim, int nextPos) {
        static ParseResult none() { return new ParseResult(false, "", '\0', 0); }
    }

    private static ParseResult readToken(String s, int start, int n) {
        // A start at or past the end means no token at all, which differs from an empty token.
        if (start >= n) return ParseResult.none();
        int semi = s.indexOf(';', start);
        if (semi == -1) {
            // No more ';' → rest of message is the token (could be empty)
            return new ParseResult(true, s.substring(start, n), '\0', n);
        } else {
            return new ParseResult(true, s.substring(start, semi), ';', semi + 1);
        }
    }

    // ---- helpers ----
    private static float parseFloatLocale(String s) {
        // Every comma becomes a dot, so "1,234.5" fails to parse. Float.parseFloat also accepts
        // "NaN" and "Infinity".
        s = s.replace(',', '.').trim();
        return Float.parseFloat(s);
    }

    private static int skipLeadingWs(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }
}
