/*
 * Builds the column layout and cell rows for the live session table from parsed telemetry frames.
 * schema picks headers, units and weights for the machine, and dataRow and stopReasonRow fill rows
 * that line up with it. dataRow chooses columns from its machine argument, not from the schema, so
 * both calls must be given the same machine or cells shift against headers.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.content.Context;
import android.graphics.Color;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TableRows {
    public static final int HILITE_COLOR = 0xFFB0B0B0; // light grey
    /**
     * One decimal digit: 3 is shown as "3.0".
     */
    private static final NumberFormat NF = new DecimalFormat("0.0");

    public static final class Schema {
        public final List<String> headers;
        public final List<String> units;
        public final List<Float> weights;
        public final int colIndexPushing; // -1 if not applicable
        private Schema(List<String> h, List<String> u, List<Float> w, int pushIdx) {
            headers = h; units = u; weights = w; colIndexPushing = pushIdx;
        }
    }

    /** cols aligned to schema.headers, bgColor is the background per column */
    public record RenderRow(String[] cols, int[] bgColor) {}

    /**
     * Other machines get six columns: distance, air temperature, pushing force, pressure, speed,
     * duration; the pressure tester keeps only temperature, pressure and duration. Every column
     * has weight 1.
     */
    public static Schema schema(Context ctx, Machine machine) {
        boolean isPressure = (machine == Machine.PRESSURE_TESTER);
        ImperialMetric iu = ImperialMetric.getInstance();

        List<String> h = new ArrayList<>();
        List<String> u = new ArrayList<>();
        List<Float>  w = new ArrayList<>();
        int pushIdx = -1;

            // Distance, pushing force and speed only outside pressure mode
            if (!isPressure) {
                h.add(ctx.getString(R.string.current_session_distance));
                u.add(iu.getLengthUnit());
                w.add(1.0f);
            }
            h.add(ctx.getString(R.string.current_session_air_temperature));
            u.add(iu.getTempUnit()); w.add(1.0f);

            if (!isPressure) {
                // Taken before adding, so it is the new column's index: 2, after distance and
                // temperature.
                pushIdx = h.size();
                h.add(ctx.getString(R.string.current_session_pushing_force));
                u.add("N");
                w.add(1.0f);
            }
            h.add(ctx.getString(R.string.current_session_air_pressure));
            u.add("bar"); w.add(1.0f);

            if (!isPressure) {
            h.add(ctx.getString(R.string.current_session_speed));
            u.add(iu.getLengthUnit() + "/min"); w.add(1.0f);
            }

            h.add(ctx.getString(R.string.current_session_time_duration));
            u.add("hh:mm:ss");           w.add(1.0f);

        return new Schema(h, u, w, pushIdx);
    }

    public static RenderRow dataRow(ReceivedInfo d, Schema s, Machine machine) {
        boolean isPressure = (machine == Machine.PRESSURE_TESTER);
        List<String> cols = new ArrayList<>();

            if (!isPressure ) cols.add(NF.format(d._metersPosition));
            cols.add(NF.format(d._luftTemperatur));
            if (!isPressure ) cols.add(NF.format(d._pushingForce));
            cols.add(NF.format(d._ductPressure));
            if (!isPressure ) cols.add(NF.format(d._geschwindigkeit));
            // Duration is passed through as the frame's text, not formatted.
            cols.add(d._zeit_dauer == null ? "" : d._zeit_dauer);

        int[] bg = new int[cols.size()];
        Arrays.fill(bg, Color.WHITE);

        // Highlight pushing force in low gear (column absent in pressure-only mode)
        if (s.colIndexPushing >= 0 && d.V4GearLow) {
            bg[s.colIndexPushing] = HILITE_COLOR;
        }

        return new RenderRow(cols.toArray(new String[0]), bg);
    }

    /**
     * Returns null when the frame has no trailing text; otherwise a row as wide as the schema with
     * the trimmed text in the first cell and the rest blank.
     */
    public static RenderRow stopReasonRow(ReceivedInfo last, Schema schema) {
        String raw = last.extraText == null ? "" : last.extraText.trim();

        if (raw.isEmpty()) return null;

        String[] cols = new String[schema.headers.size()];
        Arrays.fill(cols, "");
        cols[0] = raw;
        int[] bg = new int[cols.length];
        Arrays.fill(bg, Color.WHITE);
        return new RenderRow(cols, bg);
    }

    private TableRows() {}
}
