// Stand-in for the MPAndroidChart library (com.github.mikephil.charting): x axis label settings (typeface, text size in px).
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

import com.github.mikephil.charting.utils.Utils;

public class XAxis {
    /**
     * The library's axis starts with a null typeface instead.
     */
    private final Typeface typeface = Typeface.DEFAULT;
    private final float textSizePx = Utils.convertDpToPixel(10f);

    public Typeface getTypeface() {
        return typeface;
    }

    /** Label text size in px (10 dp). */
    public float getTextSize() {
        return textSizePx;
    }
}
