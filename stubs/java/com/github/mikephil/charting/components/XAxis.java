// Stand-in for the MPAndroidChart library (com.github.mikephil.charting): x axis label settings (typeface, text size in dp).
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

public class XAxis {
    private Typeface typeface = Typeface.DEFAULT;
    private float textSizeDp = 10f;

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /** Label text size in dp. */
    public float getTextSize() {
        return textSizeDp;
    }

    /** Sets the label text size in dp. */
    public void setTextSize(float sizeDp) {
        this.textSizeDp = sizeDp;
    }
}
