/*
 * Draws a line chart directly on a canvas: a shared x range with grid lines and tick labels, any
 * number of y axes stacked on the left or right, series of Entry points each scaled against its
 * own axis, an x-axis title and a centered legend. Callers set ranges and steps, add axes, then
 * add data sets bound to those axes and fill their data lists. onDraw and renderToBitmap both go
 * through drawChart, which differs only in text sizes and margins for export. Rows below the plot
 * share the field bottomTextPos: drawChart resets it to the plot bottom, then grid labels, the
 * x-axis title and the legend each advance it in that order, so the rows stack. Only setNoLicense
 * calls invalidate; the other setters and add methods take effect on the next draw.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;

public class JettingChartView extends View {

    /**
     * Shared by axis values, axis titles, the x-axis title and the legend; its size is reset in
     * drawChart and its color and alignment are overwritten by each drawing method, so each one
     * sets what it needs before drawing.
     */
    private Paint textPaint;
    private Paint legendPaint;
    private Paint axisPaint;

    /**
     * Always size 26 and centered, even when exporting, unlike textPaint.
     */
    private Paint axisTextPaint;


    private Paint gridPaint;

    /**
     * List order sets placement: the first axis on a side sits next to the plot, later ones
     * further out by one label width each.
     */
    private final List<ChartAxis> axes = new ArrayList<>();
    /**
     * List order is the order series are drawn, so later series paint over earlier ones, and the
     * order of legend entries.
     */
    private final List<ChartDataSet> dataSets = new ArrayList<>();

    public JettingChartView(Context context) {
        super(context);
        init();
    }

    private float xMin = 0f;

    public float getXMax() {
        return xMax;
    }

    private float xMax = 100f;
    private float xStep = 20f;
    private int ySteps = 5;
    private String xAxisTitle = "";

    /**
     * Baseline of the current text row below the plot; it is only meaningful during one drawChart
     * pass.
     */
    private float bottomTextPos = 0;

    private boolean noLicense = false;

    // Radavstånd för text i förhållande till textstorleken
    private final float textSpacingFaktor = 1.25f;

    // Längd på tick-markeringar under X-axeln
    private final float tickLength = 10f;

    public JettingChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStrokeWidth(2f);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(26f);
        textPaint.setColor(Color.DKGRAY);

        legendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        legendPaint.setStyle(Paint.Style.FILL);

        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setColor(Color.DKGRAY);
        axisPaint.setStrokeWidth(2f);

        axisTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisTextPaint.setColor(Color.DKGRAY);
        axisTextPaint.setTextAlign(Paint.Align.CENTER);
        axisTextPaint.setTextSize(26f);
    }


    /**
     * Markera i grafen att licens saknas; då ritas ingen mätdata
     */
    public void setNoLicense(boolean noLicense) {
        this.noLicense = noLicense;

        invalidate();
    }

    /**
     * Sätt min/max för X-axeln
     */
    public void setXRange(float min, float max) {
        xMin = min;
        xMax = max;
    }

    /**
     * Sätt stegstorlek (steglängd) för X-axeln
     */
    public void setXStep(float step) {
        xStep = step;
    }

    /**
     * Sätt antal steg på Y-axeln
     */
    public void setYSteps(int steps) {
        ySteps = steps;
    }

    /**
     * Sätt texten som beskriver X-axeln
     */
    public void setXAxisTitle(String title) {
        this.xAxisTitle = title;
    }

    /**
     * Lägg till en Y-axel
     */
    public ChartAxis addAxis(Side side, float min, float max, String label, int color) {
        // The returned axis is what addDataSet expects, binding a series to this axis's min and
        // max.
        ChartAxis axis = new ChartAxis(side, min, max, label, color);
        axes.add(axis);
        return axis;
    }

    /**
     * Lägg till serie
     */
    public ChartDataSet addDataSet(ChartAxis axis, String label, int color) {
        // Entries appended to the returned data set's list are joined in list order, without
        // sorting by x.
        ChartDataSet dataSet = new ChartDataSet(axis, label, color);
        dataSets.add(dataSet);
        return dataSet;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        drawChart(canvas, width, height, false);
    }

    private void drawChart(Canvas canvas, int width, int height, boolean forExport) {
        int topDataPadding = 40;

        if (forExport) {
            textPaint.setTextSize(40f);
        } else {
            textPaint.setTextSize(26f);
        }

        int yAxisLabelWidth = 100;

        if (forExport) {
            yAxisLabelWidth = 150;
        }

        int leftAxisCount = 0;
        int rightAxisCount = 0;

        for (ChartAxis axis : axes) {
            if (axis.side == Side.LEFT) {
                leftAxisCount++;
            } else {
                rightAxisCount++;
            }
        }

        // Example: width 1080, one left and one right axis, not exporting: chartLeft 100,
        // chartRight 980, plot width 880.
        float chartLeft = yAxisLabelWidth * leftAxisCount;
        float chartRight = width - yAxisLabelWidth * rightAxisCount;

        // Utrymme under grafen för X-värden, X-axelns titel och legend
        int xAxisHeight = forExport ? 160 : 120;

        float chartTop = topDataPadding;
        float chartBottom = height - xAxisHeight;

        float chartWidth = chartRight - chartLeft;
        float chartHeight = chartBottom - chartTop;

        // Resetting here keeps repeated draws from pushing the text rows further down each time.
        bottomTextPos = chartBottom;

        // The grid is drawn first so data and axis labels paint over it.
        drawGrid(canvas, chartLeft, chartRight, chartTop, chartBottom);

        // Ingen licens? Rita röd text i stället för data
        if (noLicense) {
            drawNoLicence(canvas, chartLeft, chartBottom, chartWidth, chartHeight);
        } else {
            drawData(canvas, chartLeft, chartBottom, chartWidth, chartHeight);
        }

        drawAxes(canvas, chartLeft, chartRight, chartTop, chartBottom, yAxisLabelWidth);
        drawXAxisTitle(canvas, chartLeft, chartRight);
        drawLegend(canvas, chartLeft, chartRight);
    }


    /**
     * Rita grid
     */
    private void drawGrid(Canvas canvas, float left, float right, float top, float bottom) {
        float height = bottom - top;

        // Horisontella linjer
        for (int i = 0; i <= ySteps; i++) {
            // Example: ySteps 5 and a plot height of 440 give lines at bottom, bottom-88, and so
            // on up to top.
            float y = bottom - ((float) i / ySteps * height);
            canvas.drawLine(left, y, right, y, gridPaint);
        }

        // Vertikala linjer (utifrån XMIN/XMAX och XSTEP)
        float width = right - left;
        float range = xMax - xMin;

        float labelRowHeight = axisTextPaint.getTextSize() * textSpacingFaktor;

        // Example with size 26: 26*1.25 + 10 puts the tick labels' baseline 42.5 pixels below the
        // plot.
        bottomTextPos += labelRowHeight + tickLength;

        // Requires xStep > 0, or the loop never ends. If xMax equals xMin, the range is zero and
        // the tick positions are not finite. The small allowance keeps the tick at xMax when the
        // repeated float additions drift just above it.
        for (float x = xMin; x <= xMax + xStep / 1000f; x += xStep) {
            // Example: xMin 0, xMax 100, width 880: x = 20 maps to left + 176.
            float px = left + ((x - xMin) / range) * width;

            canvas.drawLine(px, top, px, bottom, gridPaint);
            canvas.drawLine(px, bottom, px, bottom + tickLength, axisPaint);

            String xText = formatXAxisValue(x);
            canvas.drawText(xText, px, bottomTextPos, axisTextPaint);
        }
    }

    /**
     * Rita texten "No Licence" mitt i grafen
     */
    private void drawNoLicence(Canvas canvas, float chartLeft, float chartBottom, float chartWidth, float chartHeight) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.RED);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // Scales with the plot: a height of 440 gives a text size of 52.8.
        float textSize = 0.12f * chartHeight;

        paint.setTextSize(textSize);

        float cx = chartLeft + chartWidth / 2f;
        float cy = chartBottom - (chartHeight / 2f);

        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting their mean moves the baseline
        // down until the glyphs are vertically centered on cy.
        canvas.drawText("No Licence", cx, cy - (metrics.ascent + metrics.descent) / 2f, paint);
    }


    /**
     * Rita mätdata
     */
    private void drawData(Canvas canvas, float left, float bottom, float width, float height) {
        // Each series is scaled to its own axis; nothing clips, so values outside the axis range
        // are drawn beyond the plot area.
        float range = xMax - xMin;

        for (ChartDataSet ds : dataSets) {
            ChartAxis axis = ds.axis;
            float yRange = axis.max - axis.min;

            // A line is drawn only between consecutive entries, so a series with zero or one entry
            // draws nothing.
            Entry prev = null;

            for (Entry entry : ds.data) {
                float x = left + ((entry.getX() - xMin) / range) * width;
                // Example: axis 0 to 50, value 25, height 440: y is bottom - 220.
                float y = bottom - ((entry.getY() - axis.min) / yRange) * height;

                if (prev != null) {
                    float xPrev = left + ((prev.getX() - xMin) / range) * width;
                    float yPrev = bottom - ((prev.getY() - axis.min) / yRange) * height;

                    canvas.drawLine(xPrev, yPrev, x, y, ds.linePaint);
                }

                prev = entry;
            }
        }
    }

    /**
     * Rita axlar
     */
    private void drawAxes(Canvas canvas, float left, float right, float top, float bottom, int yAxisLabelWidth) {
        float height = bottom - top;

        float leftOffset = 0;
        float rightOffset = 0;

        for (ChartAxis axis : axes) {
            textPaint.setColor(axis.color);

            float x;
            if (axis.side == Side.LEFT) {
                // Left labels are right-aligned 10 pixels outside their column; with width 100 the
                // first left axis is at left-10 and the second at left-110.
                x = left - leftOffset - 10;
                textPaint.setTextAlign(Paint.Align.RIGHT);
                leftOffset += yAxisLabelWidth;
            } else {
                x = right + rightOffset + 10;
                textPaint.setTextAlign(Paint.Align.LEFT);
                rightOffset += yAxisLabelWidth;
            }

            float axisRange = axis.max - axis.min;

            // Gridvärden
            for (int i = 0; i <= ySteps; i++) {
                float fraction = (float) i / ySteps;
                float value = axis.min + fraction * axisRange;
                float y = bottom - fraction * height;

                // The +10 lowers the baseline so the label sits roughly centered on its grid line;
                // String.format without a locale uses the device's default decimal separator.
                canvas.drawText(String.format("%.1f", value), x, y + 10, textPaint);
            }

            // Axel-titel
            textPaint.setColor(axis.color);

            float titleTextSize = textSpacingFaktor * textPaint.getTextSize();
            // The title shares the value column and sits one line height above the plot bottom,
            // among the lowest value labels.
            canvas.drawText(axis.label, x, bottom - titleTextSize, textPaint);
        }
    }


    String legendText(ChartDataSet ds) {
        // Example: series "Tryck" on axis "bar" gives "Tryck [bar]".
        return ds.label + " [" + ds.axis.label + "]";
    }

    /**
     * Rita legend (serie-etiketter i nedre delen av grafen)
     */
    private void drawLegend(Canvas canvas, float left, float right) {
        if (dataSets.isEmpty()) {
            return;
        }

        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.LEFT);

        float textSize = textPaint.getTextSize();

        float rectSize = 0.7f * textSize;
        float spacingSize = 0.6f * textSize;

        float betweenDeltaSize = 1.5f * textSize;

        // Beräkna totala bredden på legend
        float totalWidth = 0;
        // Each entry adds swatch, gap, text and a trailing gap; the last trailing gap is removed
        // again when centering.
        for (ChartDataSet ds : dataSets) {
            float textWidth = textPaint.measureText(legendText(ds));
            totalWidth += rectSize + spacingSize + textWidth + betweenDeltaSize;
        }

        // Centrera legend
        float legendX = left + (right - left) / 2 - (totalWidth - betweenDeltaSize) / 2;

        // One row below the x-axis title, which drawChart draws first.
        bottomTextPos += textPaint.getTextSize() * textSpacingFaktor;

        // Rita varje serie i legend
        for (ChartDataSet ds : dataSets) {
            // The swatch uses the series line color, so colors match the plotted line.
            legendPaint.setColor(ds.linePaint.getColor());

            // Rita symbol
            canvas.drawRect(
                    legendX, bottomTextPos - rectSize,
                    legendX + rectSize, bottomTextPos,
                    legendPaint
            );

            legendX += rectSize + spacingSize;

            // Rita text
            String textLegend = legendText(ds);
            canvas.drawText(textLegend, legendX, bottomTextPos, textPaint);

            // Advancing by the measured text width lays out entries left to right on one row with
            // no wrapping.
            legendX += textPaint.measureText(textLegend) + betweenDeltaSize;
        }
    }


    /**
     * Rita X-axis title längs botten av grafen
     */
    private void drawXAxisTitle(Canvas canvas, float left, float right) {
        // An empty title still advances bottomTextPos, so the legend keeps its row position; only
        // null skips the row.
        if (xAxisTitle == null) {
            return;
        }

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);

        bottomTextPos += textPaint.getTextSize() * textSpacingFaktor;

        canvas.drawText(xAxisTitle, left + (right - left) / 2, bottomTextPos, textPaint);
    }

    /**
     * Rendera hela grafen till Bitmap
     */
    public Bitmap renderToBitmap(int width, int height) {
        // Draws with export text sizes and margins into an off-screen bitmap, independent of the
        // view's own size or layout.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawChart(canvas, width, height, true);

        return bitmap;
    }

    /**
     *  Kolla om X-axeln ska ha en decimal
     */
    private String formatXAxisValue(float value) {
        // The 0.001 tolerance absorbs float drift from the stepping loop, so 59.99999 prints "60",
        // while 12.5 prints "12.5".
        if (Math.abs(value - Math.round(value)) < 0.001) {
            return String.valueOf(Math.round(value));
        }

        return String.format("%.1f", value);
    }


    /**
     * Y-axel
     */
    public static class ChartAxis {
        /**
         * Fields are public and read on every draw, so changing min or max after adding the axis
         * changes the next drawing.
         */
        public Side side;
        public float min, max;

        public String label;
        public int color;

        public ChartAxis(Side side, float min, float max, String label, int color) {
            this.side = side;
            this.min = min;
            this.max = max;
            this.label = label;
            this.color = color;
        }
    }
    /**
     * Serie
     */
    public static class ChartDataSet {
        public ChartAxis axis;
        public String label;
        public Paint linePaint;
        /**
         * Only getX and getY of each Entry are read when drawing.
         */
        public List<Entry> data = new ArrayList<>();

        public ChartDataSet(ChartAxis axis, String label, int color) {
            this.axis = axis;
            this.label = label;

            linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setColor(color);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(4f);
        }
    }

    /**
     * Any axis whose side is not LEFT is counted and placed on the right.
     */
    public enum Side {
        LEFT,
        RIGHT
    }
}
