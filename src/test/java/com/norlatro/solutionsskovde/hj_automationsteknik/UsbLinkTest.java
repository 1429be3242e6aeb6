/*
 * Drives JettingLinkService's USB transport against Robolectric's USB shadows. Helpers from
 * LinkTestBase plug a bridge, read what the device received and play the BLE machine. The tests
 * cover precedence, where a USB connection turns BLE off and blocks it, and the machineInfo
 * request sent when a link comes up. They also cover line delivery to listeners, the permission
 * round trip through a PendingIntent, the forgetting of a destroyed service, and sendLine reaching
 * both links. Listener callbacks arrive on the USB reader thread, so lines pass through a blocking
 * queue that the test polls with a timeout.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UsbLinkTest extends LinkTestBase {
    /** Lines the link service hands its listeners; they arrive on the USB reader thread. */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    /**
     * Only received lines are recorded; the state and log callbacks are ignored.
     */
    private final JettingLinkService.Listener lineListener = new JettingLinkService.Listener() {
        @Override public void onLog(String s) { }
        @Override public void onLineRx(String line) { lines.add(line); }
        @Override public void onBleStateChanged(LinkState state) { }
        @Override public void onUsbStateChanged(LinkState state) { }
    };

    private String nextLine() throws InterruptedException {
        // Null after five seconds without a line, so a missing line fails the assert instead of
        // hanging the test.
        return lines.poll(5, TimeUnit.SECONDS);
    }

    /** The device sends these bytes to the app. */
    private static void deviceSends(JettingLinkService link, String text) {
        // The shadow connection's incoming data is what the service's reader thread reads.
        shadowOf(usbConnection(link)).writeIncomingData(text.getBytes(UTF_8));
    }

    @Test
    public void usbBridgeWinsOverBleAsksForMachineInfoAndDeliversTheMachinesLines() throws Exception {
        bluetoothOn();
        MainActivity main = startMain().get();
        JettingLinkService link = JettingLinkService.getInstance();
        main.findViewById(R.id.btnBle).performClick();
        // Clicking the BLE button starts a scan before USB appears.
        assertEquals(LinkState.SCANNING, link.getBleState());
        link.addListener(lineListener);

        // The second argument says whether the app already holds permission for the device; with
        // false, the service has to ask first.
        plugUsbBridge(1027, true); // FTDI, listed in device_filter.xml
        link.connectUsb();

        // Connecting USB ends the BLE scan and disables the BLE button; the later connectBle is
        // refused.
        assertEquals(LinkState.CONNECTED, link.getUsbState());
        assertEquals(LinkState.DISCONNECTED, link.getBleState());
        assertFalse(main.findViewById(R.id.btnBle).isEnabled());
        link.connectBle();
        assertEquals(LinkState.DISCONNECTED, link.getBleState());
        // Right after connecting, the service asks the device for its machine information.
        assertEquals("machineInfo\n", deviceReceived(link));
        String info = "{\"type\":\"machineInfo\",\"model\":\"V4\",\"machineID\":\"M-9\",\"version\":\"3.0\",\"total\":\"77\"}";
        // Lines are split on CRLF and delivered without the terminator. The JSON line is both
        // passed to listeners and parsed into getMachineInfo.
        deviceSends(link, info + "\r\nStart:;12.5;3.1;40\r\n");
        assertEquals(info, nextLine());
        assertEquals("Start:;12.5;3.1;40", nextLine());
        assertEquals("M-9", link.getMachineInfo().machineID);
        // BLE going down leaves the machine info that came over USB in place.
        link.disconnectBle(); // BLE reports disconnected again: USB's machine info stays
        assertEquals("M-9", link.getMachineInfo().machineID);
        link.disconnectUsb();
    }

    @Test
    public void destroyedServiceIsForgottenAndItsUsbTransportNoLongerAnswersPlugEvents() {
        grantPermissions();
        JettingLinkService first = startLinkService();
        // onDestroy clears the instance that getInstance hands out.
        first.onDestroy();
        assertNull(JettingLinkService.getInstance());

        JettingLinkService link = startLinkService();
        UsbDevice dev = plugUsbBridge(1027, true);
        // Only the new service answers the attach broadcast; the destroyed one never opens a
        // connection.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dev));
        idle();
        assertEquals(LinkState.CONNECTED, link.getUsbState());
        assertNull(usbConnection(first));
        link.disconnectUsb();
    }

    @Test
    public void pluggedBridgeAsksForPermissionAndOpensOnlyWhenTheUserAllows() {
        grantPermissions();
        JettingLinkService link = startLinkService();
        // Plays the system's USB service: keeps the PendingIntent the app hands to requestPermission.
        UsbManager usbManager = app.getSystemService(UsbManager.class);
        PendingIntent[] asked = new PendingIntent[1];
        // IUsbManager is a hidden interface, so it is loaded by name. A proxy replaces mService
        // and captures the PendingIntent passed as the third argument of requestDevicePermission;
        // every other call returns null.
        Class<?> service = ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.hardware.usb.IUsbManager");
        ReflectionHelpers.setField(usbManager, "mService", Proxy.newProxyInstance(service.getClassLoader(),
                new Class<?>[]{service}, (proxy, method, args) -> {
                    if (method.getName().equals("requestDevicePermission")) asked[0] = (PendingIntent) args[2];
                    return null;
                }));
        UsbDevice dev = plugUsbBridge(4292, false);
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dev);

        app.sendBroadcast(attached);
        idle();
        // The service waits in CONNECTING for the user's answer, and a refusal returns it to
        // DISCONNECTED.
        assertEquals(LinkState.CONNECTING, link.getUsbState());
        answer(asked[0], dev, false);
        assertEquals(LinkState.DISCONNECTED, link.getUsbState());

        app.sendBroadcast(attached);
        idle();
        // The shadow must see the permission before the grant arrives, or opening the device would
        // fail.
        shadowOf(usbManager).addOrUpdateUsbDevice(dev, true);
        answer(asked[0], dev, true);
        assertEquals(LinkState.CONNECTED, link.getUsbState());
        link.disconnectUsb();
    }

    /** The system fills the user's answer into the app's PendingIntent. */
    private void answer(PendingIntent pi, UsbDevice dev, boolean granted) {
        try {
            // Sends the PendingIntent with the fill-in extras the system would add: the device and
            // the granted flag.
            pi.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, dev).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    @Test
    public void sendLineGoesToEveryConnectedLink() throws Exception {
        grantPermissions();
        bluetoothOn();
        JettingLinkService link = startLinkService();
        // With no link connected, there is nowhere to send, and sendLine answers false.
        assertFalse(link.sendLine("n"));
        plugUsbBridge(1027, true);
        link.connectUsb();
        deviceReceived(link); // the machineInfo request

        // The service refuses BLE while USB is up; the transport itself can still connect.
        JettingBleTransport ble = ReflectionHelpers.getField(link, "ble");
        ble.connect();
        machineConnects(link);
        // Once BLE authenticates, the service asks for machine info again, and the USB device
        // receives that request too.
        machineSays("TOKEN:t1\n");
        machineSays("AUTH_OK\n");
        assertEquals("machineInfo\n", deviceReceived(link));

        // Both links receive "n" plus a newline, and sendLine answers true.
        assertTrue(link.sendLine("n"));
        assertEquals("n\n", deviceReceived(link));
        assertEquals("n\n", lastWritten());
        link.disconnectUsb();
    }
}
