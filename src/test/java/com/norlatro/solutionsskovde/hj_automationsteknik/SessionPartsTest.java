/*
 * Exercises three standalone view parts directly: the autocomplete adapter's filtering and
 * colouring, the spacer views that size themselves from window insets, and the chart renderer that
 * draws an x-axis title. Each test builds the part by hand and drives it as the framework would: a
 * filter on a background thread, an inset dispatch, or drawExtras on a canvas that records text.
 * It then reads the result back from the part.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import static org.junit.Assert.*;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.utils.ViewPortHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Job 18: parts nothing in the app calls yet still do their job when called. */
public class SessionPartsTest extends AppTest {

    private static void filter(CustomAutoCompleteAdapter adapter, String text) throws InterruptedException {
        boolean[] done = {false};
        // The listener fires once the filter results have been published, which ends the wait
        // below.
        adapter.getFilter().filter(text, count -> done[0] = true);
        // Polls up to 400 times at 5 ms each, about two seconds. The main looper is idled between
        // sleeps so the published results are delivered; the assert fails the test if they never
        // arrive.
        for (int i = 0; i < 400 && !done[0]; i++) {
            Thread.sleep(5); // the filter works on its own thread and publishes on the main looper
            idle();
        }
        assertTrue(done[0]);
    }

    private static int[] colours(CustomAutoCompleteAdapter adapter) {
        ViewGroup parent = new FrameLayout(adapter.getContext());
        int[] c = new int[adapter.getCount()];
        // A null convertView makes each row reflect the adapter's current data.
        for (int i = 0; i < c.length; i++) c[i] = ((TextView) adapter.getView(i, null, parent)).getCurrentTextColor();
        return c;
    }

    @Test
    public void autoCompleteShowsValidMatchesBlackAndTheRestGrey() throws Exception {
        // With 3, the entries at original positions 0 to 2 are coloured black and abc, at position
        // 3, grey, both when filtered and when not.
        CustomAutoCompleteAdapter adapter = new CustomAutoCompleteAdapter(app, new ArrayList<>(List.of("a", "ab", "c", "abc")), 3);

        filter(adapter, "A");
        // Matching ignores case: "A" keeps a, ab and abc in their original order and drops c.
        assertEquals(List.of("a", "ab", "abc"), List.of(adapter.getItem(0), adapter.getItem(1), adapter.getItem(2)));
        assertArrayEquals(new int[]{Color.BLACK, Color.BLACK, Color.LTGRAY}, colours(adapter));

        // An empty filter brings back all four entries.
        filter(adapter, "");
        assertEquals(4, adapter.getCount());
        assertArrayEquals(new int[]{Color.BLACK, Color.BLACK, Color.BLACK, Color.LTGRAY}, colours(adapter));
    }

    private static void apply(View v, int type, Insets insets) {
        // Insets carry only the one bar type, so each view sees just its own bar.
        ViewCompat.dispatchApplyWindowInsets(v, new WindowInsetsCompat.Builder().setInsets(type, insets).build());
    }

    @Test
    public void insetViewsTakeTheBarHeightAndHideWithoutIt() {
        FrameLayout root = new FrameLayout(app);
        View top = new TopInsetsView(app);
        View bottom = new BottomInsetsView(app);
        // Both views start at zero height; -1 is MATCH_PARENT.
        root.addView(top, new FrameLayout.LayoutParams(-1, 0));
        root.addView(bottom, new FrameLayout.LayoutParams(-1, 0));

        apply(top, WindowInsetsCompat.Type.statusBars(), Insets.of(0, 48, 0, 0));
        apply(bottom, WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 36));
        // Each view takes the height of its bar's inset: 48 from the top and 36 from the bottom.
        assertEquals(48, top.getLayoutParams().height);
        assertEquals(36, bottom.getLayoutParams().height);
        assertEquals(View.VISIBLE, top.getVisibility());

        // Empty insets hide both views.
        apply(top, WindowInsetsCompat.Type.statusBars(), Insets.NONE);
        apply(bottom, WindowInsetsCompat.Type.navigationBars(), Insets.NONE);
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());
    }

    /** A canvas that records the text drawn on it instead of pixels. */
    static class TextCanvas extends Canvas {
        /**
         * Each entry is {text, x, y} in drawing order.
         */
        final List<Object[]> texts = new ArrayList<>();

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(new Object[]{text, x, y});
        }
    }

    @Test
    public void xAxisTitleIsCentredOnTheContentBelowTheLabelsOrInside() {
        ViewPortHandler port = new ViewPortHandler();
        port.setChartDimens(400, 300);
        // On a 400 x 300 chart, offsets left 40, top 10, right 20 and bottom 30 leave content from
        // x 40 to 380, which is 340 wide with its centre at 210.
        port.restrainViewPort(40, 10, 20, 30);
        XAxisTitleRenderer r = new XAxisTitleRenderer(new LineChart(app), new ChartAnimator(), port);
        TextCanvas canvas = new TextCanvas();
        r.drawExtras(canvas);
        assertTrue(canvas.texts.isEmpty()); // no title, nothing drawn

        r.setTitle("Distance [m]");
        // Draws first below the labels (texts[0]), then, after setPlaceBelowLabels(false), inside
        // (texts[1]). The below position has the larger y because canvas y grows downward.
        r.drawExtras(canvas);
        float belowOffsetDp = r.getTitleOnlyExtraBottomOffsetDp();
        r.setPlaceBelowLabels(false);
        r.drawExtras(canvas);

        assertEquals("Distance [m]", canvas.texts.get(0)[0]);
        assertEquals(40 + 340 / 2f, (float) canvas.texts.get(0)[1], 0.001f);
        assertTrue((float) canvas.texts.get(0)[2] > (float) canvas.texts.get(1)[2]);
        assertTrue(belowOffsetDp >= 3.5f); // the title's height plus 1.5 dp + 2 dp of gaps
        // Drawn inside, the title needs no extra bottom offset.
        assertEquals(0f, r.getTitleOnlyExtraBottomOffsetDp(), 0f);
    }
}
