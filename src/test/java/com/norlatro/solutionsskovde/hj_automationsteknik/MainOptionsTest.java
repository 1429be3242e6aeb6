/*
 * Drives MainActivity's language flags, the metric/imperial toggle and the crash report flow
 * through Robolectric. Language and units are read from and written to one SharedPreferences file,
 * which tests either seed before start or check after a tap. The crash test installs a handler
 * ahead of CrashHandler, so it can see the exception passed on. The stored crash is then offered
 * as a dialog when MainActivity next starts.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Jobs 2, 3 and 10: language flags, metric/imperial, crash report. */
public class MainOptionsTest extends ScreensTest {
    private SharedPreferences prefs() {
        return app.getSharedPreferences(MainActivity.HJ_AUTOMATIONSTEKNIK_LANGUAGE_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Resolves which drawable resource an ImageView was last given, which is how each flag's
     * highlight and the units button are checked.
     */
    private static int shownImage(MainActivity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The old-sessions button caption serves as a probe of which language's strings are loaded.
     */
    private static String oldSessionsCaption(MainActivity a) {
        return ((Button) a.findViewById(R.id.old_sessions_button)).getText().toString();
    }

    @Test
    public void germanFlagStoresHighlightsAndRecreatesInGerman() {
        ActivityController<MainActivity> c = startMain();
        MainActivity before = c.get();
        assertEquals("Old sessions", oldSessionsCaption(before));
        assertEquals(R.drawable.gb_flag_selected, shownImage(before, R.id.gb_flag_button));

        // The flag tap stores DE and recreates the activity; after idle() the controller holds a
        // new instance, which the next lines compare.
        before.findViewById(R.id.de_flag_button).performClick();
        idle();

        MainActivity a = c.get();
        assertNotSame(before, a);
        assertEquals("DE", prefs().getString(MainActivity.HJ_AUTOMATIONSTEKNIK_LANGUAGE_PREFERENCES_IS, null));
        assertEquals(R.drawable.germany_flag_selected, shownImage(a, R.id.de_flag_button));
        assertEquals(R.drawable.gb_flag, shownImage(a, R.id.gb_flag_button));
        assertEquals("Alte Sitzungen", oldSessionsCaption(a));
    }

    @Test
    public void storedKazakhStartsInKazakhWithEnglishTexts() {
        prefs().edit().putString(MainActivity.HJ_AUTOMATIONSTEKNIK_LANGUAGE_PREFERENCES_IS, "KZ").commit();
        MainActivity a = startMain().get();

        // The stored code KZ gives the configuration language "kz", but the captions stay English.
        assertEquals("kz", a.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(R.drawable.kazakhstan_flag_selected, shownImage(a, R.id.kz_flag_button));
        assertEquals("Old sessions", oldSessionsCaption(a));
        assertEquals("KZ", prefs().getString(MainActivity.HJ_AUTOMATIONSTEKNIK_LANGUAGE_PREFERENCES_IS, null));
    }

    @Test
    public void storedSpanishStartsWithTheSpanishLocaleAndTexts() {
        prefs().edit().putString(MainActivity.HJ_AUTOMATIONSTEKNIK_LANGUAGE_PREFERENCES_IS, "SP").commit();
        MainActivity a = startMain().get();

        assertEquals("es", a.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The stored code SP sets both the activity's configuration and the JVM default locale to
        // Spanish.
        assertEquals("es", java.util.Locale.getDefault().getLanguage());
        assertEquals("Sesiones anteriores", oldSessionsCaption(a));
    }

    @Test
    public void metricButtonTogglesAndStoresTheUnits() {
        MainActivity a = startMain().get();
        assertEquals(R.drawable.metric_option, shownImage(a, R.id.bt_metric));

        a.findViewById(R.id.bt_metric).performClick();
        assertEquals(R.drawable.imperial_option, shownImage(a, R.id.bt_metric));
        // The first tap switches to imperial: the stored flag becomes false, and the shared
        // ImperialMetric reports feet.
        assertFalse(prefs().getBoolean(MainActivity.HJ_AUTOMATIONSTEKNIK_PREFERENCES_METRIC, true));
        assertEquals("ft", ImperialMetric.getInstance().getLengthUnit());

        a.findViewById(R.id.bt_metric).performClick();
        assertEquals(R.drawable.metric_option, shownImage(a, R.id.bt_metric));
        assertTrue(prefs().getBoolean(MainActivity.HJ_AUTOMATIONSTEKNIK_PREFERENCES_METRIC, false));
        assertEquals("°C", ImperialMetric.getInstance().getTempUnit());
    }

    @Test
    public void storedImperialIsLoadedAtStart() {
        prefs().edit().putBoolean(MainActivity.HJ_AUTOMATIONSTEKNIK_PREFERENCES_METRIC, false).commit();
        MainActivity a = startMain().get();

        ImperialMetric units = ImperialMetric.getInstance();
        assertEquals(R.drawable.imperial_option, shownImage(a, R.id.bt_metric));
        assertEquals("ft", units.getLengthUnit());
        assertEquals("°F", units.getTempUnit());
        // 100 m × 3.2808 is 328.08 ft, and 20 °C × 9/5 + 32 is 68 °F.
        assertEquals(328.08f, units.convertMeters(100), 0.01f);
        assertEquals(68f, units.convertTemperature(20), 0.001f);
    }

    @Test
    public void crashIsStoredHandedOnAndOfferedAtNextStart() {
        Throwable[] handedOn = new Throwable[1];
        // This handler is installed before CrashHandler.init, so the crash handler keeps it and
        // passes on the exception, which handedOn captures.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        CrashHandler.init(app);
        RuntimeException boom = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);

        assertSame(boom, handedOn[0]);
        SharedPreferences crashes = app.getSharedPreferences("CRASH_REPORTS", Context.MODE_PRIVATE);
        String trace = crashes.getString("last_crash", "");
        // The stored text is the exception's toString followed by its stack trace, which includes
        // this test method's frame.
        assertTrue(trace.startsWith("java.lang.RuntimeException: boom"));
        assertTrue(trace.contains("crashIsStoredHandedOnAndOfferedAtNextStart"));

        MainActivity a = startMain().get();
        AlertDialog offer = dialogSaying("The app crashed unexpectedly.");
        assertTrue(offer.isShowing());
        // The stored crash is removed once it has been offered, so it is offered only on the first
        // start after the crash.
        assertFalse(crashes.contains("last_crash"));

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog report = dialogSaying(trace);
        assertTrue(report.isShowing());

        // The neutral button on the report dialog shares the trace through a chooser wrapping an
        // ACTION_SEND.
        report.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(trace, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
