// Stand-in for the MPAndroidChart library (com.github.mikephil.charting): one legend item (label, form, colour).
package com.github.mikephil.charting.components;

/**
 * No formSize or line fields here.
 */
public class LegendEntry {
    public String label;
    public Legend.LegendForm form;
    public int formColor;

    public LegendEntry() {
    }
}
