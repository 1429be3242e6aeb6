// Stand-in for the MPAndroidChart library (com.github.mikephil.charting): a plain View that only carries an XAxis;
// it draws no chart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;

/**
 * Draws nothing, unlike the library's LineChart.
 */
public class LineChart extends View {
    private final XAxis xAxis = new XAxis();

    public LineChart(Context context) {
        super(context);
    }

    public XAxis getXAxis() {
        return xAxis;
    }
}
