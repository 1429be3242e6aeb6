// Stand-in for the MPAndroidChart library (com.github.mikephil.charting): base line renderer that keeps the view port
// for subclasses; drawExtras draws nothing here.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChartRenderer {
    protected ViewPortHandler mViewPortHandler;

    public LineChartRenderer(LineChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        this.mViewPortHandler = viewPortHandler;
    }

    /** Draws extras on top of the chart; nothing in the stand-in. */
    public void drawExtras(Canvas c) {
    }
}
