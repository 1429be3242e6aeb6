package com.norlatro.solutionsskovde.hj_automationsteknik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

/**
 * Base of the app's tests. Robolectric gives every test a fresh application, but the app's own
 * singletons outlive it inside one JVM, so they are reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final Thread.UncaughtExceptionHandler JVM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    protected Application app;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(LocalizationWrapper.class, "LOCALE", "en");
        Locale.setDefault(Locale.US);
        ReflectionHelpers.setStaticField(JettingServiceManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(JettingLinkService.class, "instance", null);
        ReflectionHelpers.setStaticField(ImperialMetric.class, "instance", null);
        ReflectionHelpers.setStaticField(CsvFileHandler.class, "instance", null);
        PdfTools.removeInstance();
        Thread.setDefaultUncaughtExceptionHandler(JVM_HANDLER);
    }

    protected void grantPermissions() {
        shadowOf(app).grantPermissions(JettingServiceManager.get().getRequiredPermissionsList());
    }

    /**
     * Plays Android's part in binding: creates the app's two services and hands their binders to
     * whoever binds them.
     */
    protected JettingLinkService startLinkService() {
        BluetoothLeService puck = Robolectric.buildService(BluetoothLeService.class).create().get();
        bindable(BluetoothLeService.class, puck.onBind(null));
        JettingLinkService link = Robolectric.buildService(JettingLinkService.class).create().get();
        bindable(JettingLinkService.class, link.onBind(null));
        idle();
        return link;
    }

    private void bindable(Class<?> service, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, service), new ComponentName(app, service), binder);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
