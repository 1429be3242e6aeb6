package com.norlatro.solutionsskovde.hj_automationsteknik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import host.HostStandIn;

/**
 * Base of the app's tests. Robolectric gives every test a fresh application, but the app's own
 * singletons outlive it inside one JVM, so they are reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Captured at class load, before any app code runs, so that resetApp can put it back;
     * otherwise a CrashHandler from an earlier test stays installed, and CrashHandler.init keeps
     * it along with that test's context.
     */
    private static final Thread.UncaughtExceptionHandler JVM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();
    /** The host stand-in's folder; the JVM's trust store (pom.xml) is its truststore.p12. */
    protected static final Path HOST_DIR = Paths.get(System.getProperty("host.dir", "target/host"));
    /**
     * One external storage folder for the whole JVM, emptied before each test: the app and
     * androidx's FileProvider keep the first paths they see in static fields.
     */
    private static final Path EXTERNAL = Paths.get(System.getProperty("java.io.tmpdir"),
            "jetting-external-" + ProcessHandle.current().pid());

    static {
        // The certificate must exist before the first HTTPS connection loads the trust store.
        HostStandIn.makeCertificate(HOST_DIR);
    }

    protected Application app;

    @Before
    public void resetApp() {
        deleteTree(EXTERNAL.toFile());
        ShadowEnvironment.setExternalStorageDirectory(EXTERNAL);
        ShadowEnvironment.setExternalStoragePublicDirectory(EXTERNAL);
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(LocalizationWrapper.class, "LOCALE", "en");
        // Locale.US together with LOCALE "en" keeps number and text formats English, which the
        // assertions on screen texts compare against.
        Locale.setDefault(Locale.US);
        // Nulling these static fields by reflection makes each singleton start empty for this
        // test; the field name strings must match the classes' own fields.
        ReflectionHelpers.setStaticField(JettingServiceManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(JettingLinkService.class, "instance", null);
        ReflectionHelpers.setStaticField(ImperialMetric.class, "instance", null);
        ReflectionHelpers.setStaticField(CsvFileHandler.class, "instance", null);
        PdfTools.removeInstance();
        Thread.setDefaultUncaughtExceptionHandler(JVM_HANDLER);
    }

    private static void deleteTree(java.io.File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion;
        // children go first because File.delete fails on a non-empty folder.
        java.io.File[] children = file.listFiles();
        if (children != null) for (java.io.File child : children) deleteTree(child);
        file.delete();
    }

    protected void grantPermissions() {
        // Grants exactly the list that JettingServiceManager reports as required, so what the app
        // asks for and what the test grants stay the same.
        shadowOf(app).grantPermissions(JettingServiceManager.get().getRequiredPermissionsList());
    }

    /**
     * Plays Android's part in binding: creates the app's two services and hands their binders to
     * whoever binds them.
     */
    protected JettingLinkService startLinkService() {
        // Each service is created and its onBind result registered, so a later bindService for
        // that class receives this very binder; idle() then runs what creating and binding posted
        // to the main looper.
        BluetoothLeService puck = Robolectric.buildService(BluetoothLeService.class).create().get();
        bindable(BluetoothLeService.class, puck.onBind(null));
        JettingLinkService link = Robolectric.buildService(JettingLinkService.class).create().get();
        bindable(JettingLinkService.class, link.onBind(null));
        idle();
        return link;
    }

    /** The app's start with its permissions granted: services bound, MainActivity up. */
    protected ActivityController<MainActivity> startMain() {
        grantPermissions();
        startLinkService();
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    /** Plugs in a CDC serial bridge with this vendor id. */
    protected UsbDevice plugUsbBridge(int vendorId, boolean permitted) {
        // Max packet size 1: the shadow's UsbRequest.queue waits until the whole buffer is filled.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0);
        // The top bit of a USB endpoint address gives the direction: 0x81 is endpoint 1 IN to the
        // host, 0x02 is endpoint 2 OUT.
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface iface = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        iface.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration cfg = new UsbConfiguration(1, "cfg", 0x80, 50);
        cfg.setInterfaces(new Parcelable[]{iface});
        UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x6001, 0, 0, 0,
                "maker", "product", "1.0", new UsbConfiguration[]{cfg}, "SN1",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        // permitted decides whether UsbManager reports permission for the device, so a test can
        // plug in a bridge the app is not allowed to open.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(dev, permitted);
        return dev;
    }

    protected static UsbDeviceConnection usbConnection(JettingLinkService link) {
        // Reads the link service's private field usb and that object's field connection by name;
        // renaming either field breaks every caller.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(link, "usb"), "connection");
    }

    /** What the app has written to the USB device since the last call. */
    protected static String deviceReceived(JettingLinkService link) throws IOException {
        InputStream os = shadowOf(usbConnection(link)).getOutgoingDataStream();
        // available() counts only what is buffered now, and reading it consumes it.
        byte[] b = new byte[os.available()];
        int n = b.length == 0 ? 0 : os.read(b);
        return new String(b, 0, n, StandardCharsets.UTF_8);
    }

    private void bindable(Class<?> service, android.os.IBinder binder) {
        // Robolectric answers a bindService whose intent equals new Intent(app, service) with this
        // component and binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, service), new ComponentName(app, service), binder);
    }

    protected static void idle() {
        // Runs every task already due on the main looper, including any those tasks post, but not
        // delayed ones.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; work on other threads goes on meanwhile. */
    protected static void await(BooleanSupplier condition) {
        // The 15 s limit turns a condition that never comes true into an AssertionError rather
        // than a hung build; each round idles and then sleeps 20 ms.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
