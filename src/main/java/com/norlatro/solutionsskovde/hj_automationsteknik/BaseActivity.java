/*
 * Base activity that draws its content edge to edge and paints a brand-coloured strip behind the
 * status bar. onCreate turns off the window's own inset fitting. setContentView inflates the
 * layout and then adds the strip to the decor view. One insets listener on the decor view then
 * sets the strip's height and pads the content so it stays clear of the system bars.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public abstract class BaseActivity extends AppCompatActivity {
    private View statusBarOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With fitting turned off, content extends under the system bars, so the listener below
        // must keep it clear by padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Only the layout-ID overload adds the overlay, and it does so after inflation so the
        // content view already exists.
        setupStatusBarOverlay();
    }

    private void setupStatusBarOverlay() {
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();

        // Create a view to draw behind the status bar
        statusBarOverlay = new View(this);
        statusBarOverlay.setBackgroundColor(ContextCompat.getColor(this, R.color.brand_background_color));

        // The height starts at 0, so the strip stays invisible until the first insets pass sets
        // its real height.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                0
        );
        params.gravity = Gravity.TOP;

        decorView.addView(statusBarOverlay, params);

        // Handle insets
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            // Update the height of the status bar overlay view
            ViewGroup.LayoutParams lp = statusBarOverlay.getLayoutParams();
            // For example, a 63 px status bar gives a 63 px strip, and the content view gets 63 px
            // of top padding so it starts just below the strip.
            lp.height = systemBars.top;
            statusBarOverlay.setLayoutParams(lp);

            // Apply the insets as padding to the content view to keep it out of the way.
            findViewById(android.R.id.content).setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom
            );

            // The insets are returned unconsumed, so the decor view's children still receive them.
            return insets;
        });
    }
}
