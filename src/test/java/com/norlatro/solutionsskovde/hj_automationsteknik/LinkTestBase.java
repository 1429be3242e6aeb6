/*
 * Plays the remote side of the app's Bluetooth link on top of Robolectric's shadows. advertise
 * feeds a hand-built scan record to every registered scan callback. The GATT helpers reach the
 * link's private gatt object and call its callback directly: connect, offer the UART service, and
 * deliver notifications. The calls are meant to run in the order that bleConnected shows.
 * machineOffersUart stores gatt and tx, and connection, machineSays and lastWritten all use them
 * afterwards.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;

/** Plays the remote side of the app's links: BLE advertisers and the machine's Nordic UART service. */
public abstract class LinkTestBase extends AppTest {
    /**
     * The Nordic UART service and its two characteristics: the app writes to RX, and the machine
     * notifies on TX.
     */
    private static final UUID NUS = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NUS_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NUS_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The client characteristic configuration descriptor, which the app writes to switch on TX
     * notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected BluetoothGatt gatt;
    private BluetoothGattCharacteristic tx;

    protected BluetoothAdapter bluetoothOn() {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /**
     * Advances the main looper's clock, so delayed work posted by the link, such as a scan
     * timeout, runs.
     */
    protected static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** An advertisement of the device with this name; AD structures (length, type, data) follow the name. */
    protected void advertise(String name, String address, int rssi, int... ad) {
        BluetoothAdapter adapter = bluetoothOn();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        byte[] n = name.getBytes(UTF_8);
        // The name structure's length counts the type byte as well as the name; "Jetting 7" is 9
        // bytes, so the length is 10. 0x09 is the complete-local-name type.
        record.write(n.length + 1);
        record.write(0x09);
        record.write(n, 0, n.length);
        for (int b : ad) record.write(b);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, 0);
        // The callbacks are copied first, so a callback that stops the scan while handling the
        // result cannot change the list under the loop.
        for (ScanCallback cb : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    protected static BluetoothGatt gattOf(JettingLinkService link) {
        // Reads the service's private ble field and then that object's gatt field, so the names
        // must match the link's code.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(link, "ble"), "gatt");
    }

    /** With the link scanning: a machine advertises, the scan times out, the app connects. */
    protected void machineConnects(JettingLinkService link) {
        advertise("Jetting 7", "11:22:33:44:55:66", -50);
        idleFor(20);
        machineOffersUart(link);
    }

    /** The app has connected: the machine offers the Nordic UART service and the app subscribes to TX. */
    protected void machineOffersUart(JettingLinkService link) {
        gatt = gattOf(link);
        BluetoothGattService nus = new BluetoothGattService(NUS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        nus.addCharacteristic(new BluetoothGattCharacteristic(NUS_RX, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        tx = new BluetoothGattCharacteristic(NUS_TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        nus.addCharacteristic(tx);
        // The service must be discoverable before the connected state is reported, so that the
        // discovery the app runs on connect finds it.
        shadowOf(gatt).addDiscoverableService(nus);
        connection(BluetoothProfile.STATE_CONNECTED);
    }

    protected void connection(int state) {
        // Calls the app's GATT callback directly, as if the stack had reported the change with
        // success status.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, state);
    }

    /** The machine notifies on its TX characteristic. */
    protected void machineSays(String text) {
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, text.getBytes(UTF_8));
    }

    protected String lastWritten() {
        // Decodes the bytes the app last wrote over GATT.
        return new String(shadowOf(gatt).getLatestWrittenBytes(), UTF_8);
    }

    /** Scan, connect and handshake, as far as the app's machineInfo request. */
    protected JettingLinkService bleConnected() {
        grantPermissions();
        bluetoothOn();
        JettingLinkService link = startLinkService();
        link.connectBle();
        machineConnects(link);
        // Both lines end in a newline so that the link receives them as whole lines.
        machineSays("TOKEN:abc123\n");
        machineSays("AUTH_OK\n");
        return link;
    }
}
