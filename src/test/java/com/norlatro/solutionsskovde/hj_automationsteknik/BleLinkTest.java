/*
 * Drives the app's Bluetooth LE link end to end through LinkTestBase's fake machine and scanner.
 * It checks the link only from outside: MainActivity's icon and labels, the link service's state
 * and GATT device, and what the app writes. The tests cover a scan started by the button with its
 * handshake, a start right after the first permission grant, the choice of advertiser, broken
 * machineInfo lines, and a puck scan that waits for its permission. ScanNeedsPermission is a
 * scanner shadow that only the last test installs.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

public class BleLinkTest extends LinkTestBase {
    /**
     * Reads which drawable resource the BLE button shows, which is where the link's state appears
     * on screen.
     */
    private static int icon(MainActivity main) {
        return shadowOf(((ImageButton) main.findViewById(R.id.btnBle)).getDrawable()).getCreatedFromResId();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void bleButtonFindsMachineHandshakesShowsItsInfoAndReconnects() {
        bluetoothOn();
        MainActivity main = startMain().get();
        JettingLinkService link = JettingLinkService.getInstance();

        main.findViewById(R.id.btnBle).performClick();
        // The click alone puts the button into the scanning state, before any machine appears.
        assertEquals(R.drawable.ic_ble_state_scanning, icon(main));
        machineConnects(link);
        // The handshake: the app answers TOKEN:x with HELLO:x, and after AUTH_OK it asks for
        // machineInfo; every line ends in a newline.
        machineSays("TOKEN:abc123\n");
        assertEquals("HELLO:abc123\n", lastWritten());
        machineSays("AUTH_OK\n");
        assertEquals("machineInfo\n", lastWritten());
        machineSays("{\"type\":\"machineInfo\",\"model\":\"V4\",\"machineID\":\"M-17\",\"version\":\"2.1\",\"total\":1234}\n");
        // idle() lets the parsed info reach the activity's labels on the main looper.
        idle();
        assertEquals(R.drawable.ic_ble_state_connected, icon(main));
        assertEquals("Model: V4", text(main, R.id.tvMachineModel));
        assertEquals("ID: M-17", text(main, R.id.tvMachineID));
        assertEquals("Ver: 2.1", text(main, R.id.tvMachineVersion));
        assertEquals("Total: 1234", text(main, R.id.tvMachineTotal));

        // The GATT is saved before the drop so the test can show that the reconnect opens a new
        // one rather than reusing it.
        BluetoothGatt lost = gatt;
        connection(BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(R.drawable.ic_ble_state_reconnecting, icon(main));
        // After the reconnect wait the icon moves from reconnecting to connecting, and the service
        // holds a different GATT.
        idleFor(2);
        assertEquals(R.drawable.ic_ble_state_connecting, icon(main));
        assertNotNull(gattOf(link));
        assertNotSame(lost, gattOf(link));
    }

    @Test
    public void grantingThePermissionsAtFirstStartStartsTheServiceAndTheScan() {
        bluetoothOn();
        JettingLinkService link = startLinkService();
        // Granted before, so only MainActivity's own request is pending.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();

        grantPermissions();
        // new int[n] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every requested
        // permission reads as granted; the grantPermissions just before makes checkSelfPermission
        // agree.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        idle();

        // Granting alone starts the scan, with no button press.
        assertEquals(LinkState.SCANNING, link.getBleState());
        assertEquals(R.drawable.ic_ble_state_scanning, icon(main));
    }

    @Test
    public void scanSkipsOtherDevicesPicksTheStrongestMachineAndLaterTakesTheKnownOneAtOnce() {
        grantPermissions();
        bluetoothOn();
        JettingLinkService link = startLinkService();
        link.connectBle();
        // The puck has the strongest signal, -20, but is not a machine, so it is skipped; between
        // the two machines, -40 beats -80.
        advertise("P RHT 900412", "AA:BB:CC:DD:EE:01", -20);
        advertise("Jetting A", "11:22:33:44:55:0A", -80);
        advertise("Jetting B", "11:22:33:44:55:0B", -40);
        idleFor(20);
        assertEquals("11:22:33:44:55:0B", gattOf(link).getDevice().getAddress());
        machineOffersUart(link); // subscribing remembers the machine

        // A second service instance stands for a later start: it connects at once to the
        // remembered machine B, without idling, even though A is far stronger this time.
        JettingLinkService next = Robolectric.buildService(JettingLinkService.class).create().get();
        next.connectBle();
        advertise("Jetting A", "11:22:33:44:55:0A", -30);
        advertise("Jetting B", "11:22:33:44:55:0B", -90);
        assertEquals(LinkState.CONNECTING, next.getBleState());
        assertEquals("11:22:33:44:55:0B", gattOf(next).getDevice().getAddress());
    }

    @Test
    public void machineInfoLinesAreMendedAndBadOnesKeepThePreviousInfo() {
        JettingLinkService link = bleConnected();
        // Lines with a missing opening quote or a trailing comma are still read; a line of another
        // type that only mentions machineInfo in a value, and a cut-off line, both leave V3 in
        // place.
        machineSays("{type\":\"machineInfo\",\"model\":\"V2\",}\n");
        assertEquals("V2", link.getMachineInfo().model);
        machineSays("{\"type\":\"machineInfo\",\"model\":\"V3\", }\n");
        assertEquals("V3", link.getMachineInfo().model);
        machineSays("{\"type\":\"runStatus\",\"model\":\"X\",\"note\":\"machineInfo\"}\n");
        machineSays("{\"type\":\"machineInfo\",\"model\":\n");
        assertEquals("V3", link.getMachineInfo().model);
        link.connectUsb(); // no USB device: the USB link goes connecting, then disconnected
        assertEquals("V3", link.getMachineInfo().model);
    }

    /** Android's scanner: no scan without the scan permission. */
    @Implements(BluetoothLeScanner.class)
    public static class ScanNeedsPermission extends ShadowBluetoothLeScanner {
        @Implementation
        @Override
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            // Refuses with a SecurityException when BLUETOOTH_SCAN is not granted, as Android's
            // scanner does; only tests naming this class in @Config use it.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) throw new SecurityException("Need BLUETOOTH_SCAN");
            super.startScan(filters, settings, callback);
        }
    }

    @Test
    @Config(shadows = ScanNeedsPermission.class)
    public void puckScanRefusedForWantOfPermissionStartsOnceItIsGranted() {
        BluetoothAdapter adapter = bluetoothOn();
        BluetoothLeService puck = Robolectric.buildService(BluetoothLeService.class).create().get();
        puck.initialize();
        // The first call runs without BLUETOOTH_SCAN and is refused; the second, after the grant,
        // has to start the scan.
        puck.startScanningForPuckSensor();
        grantPermissions();
        puck.startScanningForPuckSensor();
        // Exactly one registered callback shows that the refused call left nothing behind and the
        // granted one started a single scan.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }
}
