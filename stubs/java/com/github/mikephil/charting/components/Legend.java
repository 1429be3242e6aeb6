// Stand-in for the MPAndroidChart library (com.github.mikephil.charting): only holds the legend form enum.
package com.github.mikephil.charting.components;

public class Legend {
    /** Shape drawn in front of a legend label. */
    public enum LegendForm {
        /**
         * The library has more forms.
         */
        SQUARE
    }
}
