package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import host.HostStandIn;

/**
 * The app's start under Robolectric, not a test (mvn test -Pstart): starts the host stand-in,
 * grants the permissions the app asks for, lets Android's part bind the services, launches the
 * manifest's launcher activity, lets it settle, prints the texts on the screen and saves a
 * screenshot as target/start-screenshot.png.
 */
public class AppStart extends AppTest {
    @Test
    public void start() throws Exception {
        Path www = HOST_DIR.resolve("www");
        Files.createDirectories(www);
        HostStandIn.serve(www, HOST_DIR, 443);
        grantPermissions();
        startLinkService();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the launch intent's component, so the run follows the
        // manifest instead of naming an activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Idling every 50 ms for 3 s lets work finished on other threads post its results to the
        // main looper and have them run there.
        long settle = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < settle) {
            idle();
            Thread.sleep(50);
        }

        System.out.println("== " + launcher.getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ShadowDialog lists every dialog ever shown, dismissed ones included, so only those
            // still showing are printed.
            if (!dialog.isShowing()) continue;
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        screenshot(activity.getWindow().getDecorView(), Path.of("target", "start-screenshot.png"));
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    private static void screenshot(View view, Path file) throws IOException {
        // Bitmap.createBitmap rejects a zero width or height, so a view that was never laid out
        // still gets a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.toAbsolutePath());
    }
}
