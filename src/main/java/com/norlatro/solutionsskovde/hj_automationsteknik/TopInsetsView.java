/*
 * Spacer view whose height follows the status bar: each time window insets arrive it sets its
 * height to the bar's top inset, or hides itself when that inset is zero.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class TopInsetsView extends View {
    public TopInsetsView(Context context) { super(context); init(); }
    public TopInsetsView(Context context, AttributeSet attrs) { super(context, attrs); init(); }

    private void init() {
        ViewCompat.setOnApplyWindowInsetsListener(this, (v, insets) -> {
            int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            if (top <= 0) {
                v.setVisibility(View.GONE);
            } else {
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                // Without layout params yet, only visibility is updated.
                if (lp != null) {
                    lp.height = top;
                    v.setLayoutParams(lp);
                }
                v.setVisibility(View.VISIBLE);
            }
            // Insets are returned unconsumed so other views still receive them.
            return insets;
        });
    }
}
