package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Line renderer that also draws one title, centred on the content area, either below the x labels
 * or just inside the bottom edge.
 */
public class XAxisTitleRenderer extends LineChartRenderer {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LineChart chart;

    private String title = "";
    private float textSizeDp = 11f;
    private boolean placeBelowLabels = true;     // true = under x-axeln (standard), false = inne

    // Avständer som DP-konfigureras
    private float gapBetweenLblDp = 1.5f;        // gap mellan x-text och titel
    private float gapBelowTitleDp = 2f;          // ekstra luft under titeln
    private float insideGapDp = 2f;              // används om placeBelowLabels = false

    public XAxisTitleRenderer(LineChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
        this.chart = chart;

        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The size is converted from dp to px once here. Changing it through setTextSizeDp keeps
        // the paint in step.
        textPaint.setTextSize(Utils.convertDpToPixel(textSizeDp));
    }

    // --- API ---
    public void setTitle(String title) {
        this.title = (title == null) ? "" : title;
    }

    public void setTextSizeDp(float dp) {
        this.textSizeDp = dp;
        textPaint.setTextSize(Utils.convertDpToPixel(dp));
    }

    public void setPlaceBelowLabels(boolean below) {
        this.placeBelowLabels = below;
    }

    public void setGaps(float gapBelowLabelsDp, float gapBelowTitleDp) {
        this.gapBetweenLblDp = gapBelowLabelsDp;
        this.gapBelowTitleDp = gapBelowTitleDp;
    }

    public void setInsideGapDp(float gapDp) {
        this.insideGapDp = gapDp;
    }

    /** Extra bottenoffset i DP behövs endast när titeln ritas under x-axeln. */
    public float getTitleOnlyExtraBottomOffsetDp() {
        // Example: a 14 px title plus 3.5 dp of gaps at density 2 gives 14 + 7 = 21 px, which is
        // 10.5 dp.
        if (!placeBelowLabels) return 0f;
        float labelHeightPx = textHeightPx(textPaint); // titelns höjd
        float totalPx = labelHeightPx + Utils.convertDpToPixel(gapBetweenLblDp + gapBelowTitleDp);
        return Utils.convertPixelsToDp(totalPx);
    }

    // Enkel textmätare (mäter höjd via ekvivalent med ascent/descent)
    private float textHeightPx(Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        // ascent is negative, so descent - ascent gives the full positive line height.
        return fm.descent - fm.ascent;
    }

    @Override
    public void drawExtras(Canvas c) {
        // Drawn after the base extras so the title is painted over them.
        super.drawExtras(c);

        if (title.isEmpty()) return;

        float centerX = mViewPortHandler.contentLeft() + mViewPortHandler.contentWidth() / 2f;

        // Beräkna baseline för titeln
        float baseline;
        Paint.FontMetrics tFm = textPaint.getFontMetrics();

        if (placeBelowLabels) {
            // Använd X-axelns egna textstorlek (för att inkludera labels); den är redan i px
            Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            labelPaint.setTypeface(chart.getXAxis().getTypeface());
            labelPaint.setTextSize(chart.getXAxis().getTextSize());
            float labelHeight = textHeightPx(labelPaint);

            float contentBottom = mViewPortHandler.contentBottom();

            // 1) Dra ner till ungefär börjad av label-raden
            float aboveLabelsTop = contentBottom;
            // 2) Lägg TILL labelhöjd så titelns "top" hamnar efter labels
            float paddedTop = aboveLabelsTop + labelHeight;
            // 3) Och ytterligare lite luft
            float semi = paddedTop + Utils.convertDpToPixel(gapBetweenLblDp);
            // Subtracting the negative ascent moves the baseline down, so the top of the glyphs
            // lands at semi.
            baseline = semi + (0 - tFm.ascent); // textens topp hamnar vid semi
        } else {
            // När titeln ligger "inne" i grafen tar vi ett litet steg upp från botten
            float bottom = mViewPortHandler.contentBottom() - Utils.convertDpToPixel(insideGapDp);
            baseline = bottom - tFm.descent; // textens botten hamnar vid bottom
        }

        c.drawText(title, centerX, baseline, textPaint);
    }
}
