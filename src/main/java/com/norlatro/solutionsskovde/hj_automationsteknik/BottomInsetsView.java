/*
 * Spacer view that resizes itself to the navigation bar's bottom inset, so a layout can reserve
 * that space at the bottom.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class BottomInsetsView extends View {
    public BottomInsetsView(Context context) {
        super(context);
        init();
    }

    public BottomInsetsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Size this view to the navigation bar inset, hide it when there is none.
        ViewCompat.setOnApplyWindowInsetsListener(this, (view, windowInsets) -> {
            int bottomInset = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            // An inset of 0 hides the view with GONE so it takes no space; an inset of 48 px sets
            // its height to 48 and shows it again.
            if (bottomInset <= 0) {
                view.setVisibility(GONE);
            } else {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                // Layout params are null before the view has a parent; in that case only the
                // visibility changes.
                if (lp != null) {
                    lp.height = bottomInset;
                    view.setLayoutParams(lp);
                }
                view.setVisibility(VISIBLE);
            }
            return windowInsets;
        });
    }
}
