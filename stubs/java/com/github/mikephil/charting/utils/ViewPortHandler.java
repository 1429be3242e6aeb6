// Stand-in for the MPAndroidChart library (com.github.mikephil.charting): holds the chart size and the content
// rectangle (chart area minus offsets) that renderers draw into.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    protected final RectF mContentRect = new RectF();
    protected float mChartWidth;
    protected float mChartHeight;

    /** Sets the chart size; the content rectangle becomes the whole chart until offsets are applied. */
    public void setChartDimens(float width, float height) {
        mChartWidth = width;
        mChartHeight = height;
        // This resets the offsets to zero, while the library's setChartDimens keeps the current
        // offsets.
        mContentRect.set(0f, 0f, width, height);
    }

    /** Shrinks the content rectangle by the given offsets (px) from each edge of the chart. */
    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        mContentRect.set(offsetLeft, offsetTop, mChartWidth - offsetRight, mChartHeight - offsetBottom);
    }


    public float contentLeft() {
        return mContentRect.left;
    }

    public float contentBottom() {
        return mContentRect.bottom;
    }

    public float contentWidth() {
        return mContentRect.width();
    }
}
