// Stand-in for the MPAndroidChart library (com.github.mikephil.charting): placeholder animator passed to renderers; it animates nothing.
package com.github.mikephil.charting.animation;

/**
 * Has no phases or animate methods, unlike the library's animator.
 */
public class ChartAnimator {
    public ChartAnimator() {
    }
}
