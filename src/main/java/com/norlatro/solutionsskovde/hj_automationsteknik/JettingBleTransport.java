/*
 * Finds a BLE peripheral whose advertised name contains the target name and opens a GATT link to
 * it. It then turns on notifications from the UART service and runs a token handshake before
 * reporting the link as connected. A scan connects at once to the last used address when that
 * address is seen; otherwise it collects matches and picks the strongest one at the timeout. The
 * chosen address is reused for every later attempt in the session. Lost links, missing services
 * and Bluetooth being off lead to a delayed retry through the main-thread handler, unless
 * disconnect() was called. The last address and the token are kept in shared preferences across
 * runs.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * JettingBleTransport:
 * - BLE-transport över Nordic UART Service.
 * - Autentisering via "TOKEN:"-strängen och skicka "HELLO:<token>".
 * - Automatisk reconnect om användaren inte själv kopplat från.
 */
public class JettingBleTransport {

    /**
     * Reported through Callback.onState; CONNECTED comes only after an auth reply or from
     * connect() when a link with a TX characteristic already exists.
     */
    public enum LinkState {
        DISCONNECTED, SCANNING, CONNECTING, CONNECTED, RECONNECTING
    }

    public interface Callback {
        void onState(LinkState state);
        /**
         * Gets the raw bytes of every TX notification, handshake messages included, after they
         * have been handled here.
         */
        void onRxBytes(byte[] data, int len);
        void onLog(String msg);
    }

    /**
     * Matched with a case-sensitive contains on the advertised name, so any name that includes it
     * qualifies.
     */
    private static final String TARGET_NAME = "Jetting";
    private static final int SCAN_TIMEOUT_MS = 20_000;
    private static final int RECONNECT_DELAY_MS = 2000;

    // Nordic UART Service
    private static final UUID NUS_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The TX characteristic is the one whose notifications are read in onCharacteristicChanged;
     * the RX characteristic below is the one written by send().
     */
    private static final UUID NUS_TX_UUID      = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NUS_RX_UUID      = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The descriptor on TX that gets ENABLE_NOTIFICATION_VALUE written to it so the peripheral
     * starts sending notifications.
     */
    private static final UUID CCCD_UUID        = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context ctx;
    private final Callback cb;
    /**
     * Runs the scan timeout and the reconnect retry on the main looper; both are cancelled through
     * removeCallbacks.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private final BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic nusRxChar;
    private BluetoothGattCharacteristic nusTxChar;

    private boolean scanning = false;
    /**
     * Starts true, so scheduleReconnect does nothing until connect() has been called at least
     * once.
     */
    private boolean userDisconnect = true;

    // Håll koll på valt enhets-MAC för hela sessionen
    private String sessionTargetAddress = null;
    /**
     * Loaded from preferences and updated after each successful descriptor write; a scan that sees
     * this address connects without waiting for the timeout.
     */
    private String lastDeviceAddress = null;
    /**
     * Null means the handshake waits for a TOKEN message from the peripheral before sending HELLO.
     */
    private String savedToken = null;

    /**
     * Holds one entry per address during a scan; a repeat result replaces the older one.
     */
    private final List<ScanResult> foundDevices = new ArrayList<>();
    private static final String PREFS_NAME = "JETTING_BLE_TRANSPORT";
    private static final String PREF_LAST_ADDR = "last_device_address";
    private static final String PREF_TOKEN = "auth_token";
    private final SharedPreferences prefs;

    public JettingBleTransport(Context context, Callback callback) {
        this.ctx = context.getApplicationContext();
        this.cb = callback;
        this.prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        final BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = (bm != null) ? bm.getAdapter() : null;

        this.lastDeviceAddress = prefs.getString(PREF_LAST_ADDR, null);
        this.savedToken = prefs.getString(PREF_TOKEN, null);
    }

    // --- Publika metoder ---
    public void connect() {
        // Cleared first so the scheduleReconnect calls below, and later link losses, are allowed
        // to post retries.
        userDisconnect = false;
        // Missing permissions give no retry; the caller must call connect() again after granting
        // them.
        if (!hasBlePermissions()) { cb.onState(LinkState.DISCONNECTED); return; }
        // With Bluetooth off or no adapter, this retries every RECONNECT_DELAY_MS until it is
        // enabled or disconnect() is called.
        if (adapter == null || !adapter.isEnabled()) { scheduleReconnect(); return; }

        // An existing link only reports CONNECTED again; no new handshake is sent.
        if (gatt != null && nusTxChar != null) {
            cb.onState(LinkState.CONNECTED);
            return;
        }

        // Once a device has been chosen, retries go straight to it without rescanning; the shown
        // code never clears this address.
        if (sessionTargetAddress != null) {
            connectToAddress(sessionTargetAddress);
        } else {
            startScanProcess();
        }
    }

    public void disconnect() {
        // Set before closing so that a later disconnect callback or retry does not start a new
        // connection.
        userDisconnect = true;
        stopScanInternal();
        closeGatt();
        main.removeCallbacks(reconnectRunnable);
        cb.onState(LinkState.DISCONNECTED);
    }

    // --- Interna Hjälpmetoder ---
    private void startScanProcess() {
        // Prevents a second scan and a second timeout while one is running.
        if (scanning) return;
        cb.onState(LinkState.SCANNING);

        scanner = adapter.getBluetoothLeScanner();
        // No scanner is available while Bluetooth is off, so this falls back to a delayed retry.
        if (scanner == null) { scheduleReconnect(); return; }

        foundDevices.clear();
        scanning = true;
        try {
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // No scan filters are passed, so every advertisement reaches scanCb, which filters by
            // name.
            scanner.startScan(null, settings, scanCb);
            // The timeout is armed only after startScan has returned without throwing.
            main.postDelayed(scanTimeoutRunnable, SCAN_TIMEOUT_MS);
        } catch (SecurityException e) {
            cb.onLog("BLE_LOG: Scan failed: security");
        }
    }

    private final ScanCallback scanCb = new ScanCallback() {
        @Override
        public void onScanResult(int cbType, ScanResult result) {
            // Ignores results that arrive after stopScanInternal has cleared the flag.
            if (!scanning) return;
            final BluetoothDevice dev = result.getDevice();
            String name = null;
            // If reading the name throws, the name stays null and the device is ignored.
            try { name = dev.getName(); } catch (SecurityException ignored) {}

            boolean matches = (name != null && name.contains(TARGET_NAME));

            if (matches) {
                // Senast använda enhet hittad: anslut direkt
                if (lastDeviceAddress != null && dev.getAddress().equals(lastDeviceAddress)) {
                    stopScanInternal();
                    sessionTargetAddress = dev.getAddress();
                    connectToAddress(sessionTargetAddress);
                    return;
                }

                // Linear search by address. If one address is seen at -70 and then at -60, the
                // list keeps one entry with -60.
                int foundIdx = -1;
                for (int i = 0; i < foundDevices.size(); i++) {
                    if (foundDevices.get(i).getDevice().getAddress().equals(dev.getAddress())) {
                        foundIdx = i;
                        break;
                    }
                }

                if (foundIdx != -1) {
                    foundDevices.set(foundIdx, result);
                } else {
                    foundDevices.add(result);
                }
            }
        }
    };

    // Vid timeout: välj enheten med starkast signal
    private final Runnable scanTimeoutRunnable = () -> {
        // Does nothing if the scan already ended, for example because the last used device was
        // found.
        if (!scanning) return;
        stopScanInternal();
        if (foundDevices.isEmpty()) {
            scheduleReconnect();
        } else {
            // Sorts by descending RSSI, so an entry at -55 comes before one at -80 and is chosen.
            Collections.sort(foundDevices, (r1, r2) -> Integer.compare(r2.getRssi(), r1.getRssi()));
            sessionTargetAddress = foundDevices.get(0).getDevice().getAddress();
            connectToAddress(sessionTargetAddress);
        }
    };

    private void connectToAddress(String address) {
        // Closes any earlier link so that only one GATT object is held at a time.
        if (gatt != null) closeGatt();
        cb.onState(LinkState.CONNECTING);
        final BluetoothDevice target = adapter.getRemoteDevice(address);
        // autoConnect is false, so this is a direct connection attempt; a SecurityException turns
        // into a delayed retry.
        try { gatt = target.connectGatt(ctx, false, gattCb, BluetoothDevice.TRANSPORT_LE); } catch (SecurityException e) { scheduleReconnect(); }
    }

    private final BluetoothGattCallback gattCb = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_CONNECTED) {
                cb.onLog("BLE_LOG: GATT Ansluten.");
                // The result arrives in onServicesDiscovered, which looks up the UART service.
                g.discoverServices();
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                cb.onLog("BLE_LOG: GATT Frånkopplad.");
                // Clears the characteristics so send() returns false, then retries unless the user
                // disconnected.
                closeGatt();
                if (!userDisconnect) scheduleReconnect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService s = g.getService(NUS_SERVICE_UUID);
            if (s != null) {
                nusRxChar = s.getCharacteristic(NUS_RX_UUID);
                nusTxChar = s.getCharacteristic(NUS_TX_UUID);
                // Uses the gatt field rather than g, so it relies on the field still holding this
                // connection.
                enableNotifications();
            } else {
                closeGatt();
                scheduleReconnect();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor desc, int status) {
            // A successful write means notifications are on; only then is the address remembered
            // and the handshake started.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                lastDeviceAddress = g.getDevice().getAddress();
                prefs.edit().putString(PREF_LAST_ADDR, lastDeviceAddress).apply();

                if (savedToken != null) {
                    cb.onLog("BLE_LOG: Skickar HELLO...");
                    send("HELLO:" + savedToken + "\n");
                } else {
                    cb.onLog("BLE_LOG: Väntar på TOKEN...");
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (NUS_TX_UUID.equals(characteristic.getUuid())) {
                String msg = new String(value).trim();

                if (msg.startsWith("TOKEN:")) {
                    // The message is already trimmed; substring(6) drops the "TOKEN:" prefix, and
                    // the second trim removes a space after it, so "TOKEN: abc" yields "abc".
                    savedToken = msg.substring(6).trim();
                    prefs.edit().putString(PREF_TOKEN, savedToken).apply();
                    cb.onLog("BLE_LOG: Token mottagen, skickar HELLO...");
                    send("HELLO:" + savedToken + "\n");
                }
                else if (msg.equals("AUTH_OK") || msg.equals("READY")) {
                    cb.onLog("BLE_LOG: Autentisering lyckades!");
                    // For a new link, this is where CONNECTED is reported; connecting alone only
                    // reports CONNECTING.
                    cb.onState(LinkState.CONNECTED);
                }

                // Raw bytes are forwarded for every TX notification, whether or not they were
                // handshake messages.
                cb.onRxBytes(value, value.length);
            }
        }
    };

    private void enableNotifications() {
        if (gatt == null || nusTxChar == null) return;
        // Notifications need both the local enable here and the descriptor write to the peripheral
        // below.
        gatt.setCharacteristicNotification(nusTxChar, true);
        BluetoothGattDescriptor d = nusTxChar.getDescriptor(CCCD_UUID);
        if (d != null) {
            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Completion is reported asynchronously in onDescriptorWrite, which continues the
            // handshake.
            gatt.writeDescriptor(d);
        }
    }

    private void stopScanInternal() {
        if (!scanning) return;
        // Cleared first so that late results are dropped by onScanResult and the timeout runnable
        // returns early.
        scanning = false;
        main.removeCallbacks(scanTimeoutRunnable);
        try { if (scanner != null) scanner.stopScan(scanCb); } catch (SecurityException ignored) {}
    }

    private void closeGatt() {
        if (gatt != null) {
            try { gatt.disconnect(); gatt.close(); } catch (SecurityException ignored) {}
            // Clears all three together so that connect() and send() both see that there is no
            // link.
            gatt = null; nusRxChar = null; nusTxChar = null;
        }
    }

    private void scheduleReconnect() {
        if (userDisconnect) return;
        cb.onState(LinkState.RECONNECTING);
        // Only one retry is pending at a time; each new call restarts the delay.
        main.removeCallbacks(reconnectRunnable);
        main.postDelayed(reconnectRunnable, RECONNECT_DELAY_MS);
    }

    /**
     * A retry runs connect() again, which re-checks permissions and the adapter and then reuses
     * the session address or scans.
     */
    private final Runnable reconnectRunnable = this::connect;

    /**
     * Returns false when there is no link or no RX characteristic; otherwise returns whatever
     * writeCharacteristic reports for queuing the write.
     */
    public boolean send(String msg) {
        if (gatt == null || nusRxChar == null) return false;
        nusRxChar.setValue(msg.getBytes());
        return gatt.writeCharacteristic(nusRxChar);
    }

    public boolean send(byte[] data) {
        if (gatt == null || nusRxChar == null) return false;
        nusRxChar.setValue(data);
        return gatt.writeCharacteristic(nusRxChar);
    }

    /**
     * Both the scan and the connect runtime permissions are required; lacking either one stops
     * connect() with DISCONNECTED.
     */
    private boolean hasBlePermissions() {
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }
}
