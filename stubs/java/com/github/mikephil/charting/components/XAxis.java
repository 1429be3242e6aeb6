// Stand-in for the MPAndroidChart library (com.github.mikephil.charting): x axis label settings (typeface, text size in dp).
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

public class XAxis {
    private final Typeface typeface = Typeface.DEFAULT;
    private final float textSizeDp = 10f;

    public Typeface getTypeface() {
        return typeface;
    }

    /** Label text size in dp. */
    public float getTextSize() {
        return textSizeDp;
    }
}
