/*
 * Runs as a foreground service that owns the machine's BLE and USB links, binds a separate sensor
 * service, takes one GPS reading, and fans every event out to registered listeners. Bytes from
 * either link are split into lines by a per-link assembler. Each line may be stored in the line
 * buffer, is parsed as environment data or as machine-info JSON, and is then passed to listeners.
 * Link states, machine info and the shared DeviceState are kept here: a USB connect drops BLE,
 * machine info is requested when a link connects and cleared when neither link is connected. State
 * changes and unbinding schedule an idle check two seconds later; adding a listener or activating
 * the line buffer cancels a pending check.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Centralized Bluetooth + USB communication layer for the Auto Jetting system.
 *
 * Responsibilities:
 *  - Owns BLE machine link
 *  - Owns USB machine link
 *  - Owns external sensor BLE service (PuckSensor)
 */
public class JettingLinkService extends Service {

    /**
     * Tag used for both the logcat debug lines from log() and the verbose raw-byte dump in
     * onRxBytes.
     */
    static final String TAG = "JettingLinkService";

    // -------------------------------
    // CORE SYSTEM REFERENCES
    // -------------------------------

    private static JettingLinkService instance;
    /**
     * Runs on the main looper and only ever carries shutdownCheck, so
     * removeCallbacks(shutdownCheck) cancels any pending idle check.
     */
    private final Handler shutdownHandler = new Handler(Looper.getMainLooper());

    // -------------------------------
    // TRANSPORTS
    // -------------------------------

    private JettingBleTransport ble;
    private JettingUsbTransport usb;

    /**
     * Set by onBind and cleared by onUnbind; while true, shutdownCheck returns before looking at
     * links or listeners.
     */
    private boolean hasBoundClients = false;

    // --- LINEBUFFER ---
    private final LockFreeLineBuffer lineBuffer = new LockFreeLineBuffer(16384);
    /**
     * While true, Start lines are written to lineBuffer and lastMeterPosition is updated, and
     * shutdownCheck will not stop the service.
     */
    private boolean useLinebuffer = false;
    /**
     * Meter value from the latest buffered Start line; it can be NaN when that line fails to
     * parse, and NaN never passes the greater-than-zero test that sends it to the machine.
     */
    private float lastMeterPosition = 0f;

    // --- Sequence counter for polling ---
    public long lastSeq = 0;

    /**
     * Pollers read from this buffer and keep their position in the public lastSeq field.
     */
    public LockFreeLineBuffer getLineBuffer() {
        return lineBuffer;
    }

    public void aktivateLineBuffer() {
        shutdownHandler.removeCallbacks(shutdownCheck); //kill autokill
        useLinebuffer = true;
        // Cleared so a meter value from an earlier session is not sent to the machine when machine
        // info next arrives.
        lastMeterPosition = 0;
        // Polling starts from the current write sequence, so lines buffered before activation are
        // skipped. lastSeq is the last line handled, so the next line written is handled first.
        lastSeq = lineBuffer.getWriteSequence() - 1;
    }

    public void deaktivateLineBuffer() {
        useLinebuffer = false;
        lastMeterPosition = 0;
        // One higher than activation would set for the same sequence: a write sequence of 10 gives
        // 10 here but 9 in aktivateLineBuffer.
        lastSeq = lineBuffer.getWriteSequence(); // slipp tömma
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // getInstance() returns null until onCreate has run, and again after onDestroy.
        instance = this;
        log("JettingLinkService: onCreate");

        // The channel must exist before startForeground posts a notification on CHANNEL_ID.
        createNotificationChannel();
        startForegroundService();

        // ---------- BLE SETUP ----------
        ble = new JettingBleTransport(getApplicationContext(), new JettingBleTransport.Callback() {

            @Override
            public void onLog(String msg) {
                JettingLinkService.this.log("BLE_LOG: " + msg);
            }

            @Override
            public void onState(JettingBleTransport.LinkState state) {
                // Any transport state not listed below maps to DISCONNECTED.
                LinkState mapped = LinkState.DISCONNECTED; // Standardvärde
                boolean shouldPoll = false;

                if (state == JettingBleTransport.LinkState.CONNECTED) {
                    mapped = LinkState.CONNECTED;
                    shouldPoll = true;
                } else if (state == JettingBleTransport.LinkState.SCANNING) {
                    mapped = LinkState.SCANNING;
                } else if (state == JettingBleTransport.LinkState.RECONNECTING) {
                    mapped = LinkState.RECONNECTING;
                } else if (state == JettingBleTransport.LinkState.CONNECTING) {
                    mapped = LinkState.CONNECTING;
                }

                // Nollställ maskindata om BLE inte är uppkopplat
                if (mapped != LinkState.CONNECTED && usbState != LinkState.CONNECTED) {
                    // Machine info is cleared before the state change is published, so listeners
                    // never see a disconnected link with stale machine info. While USB is
                    // connected the info is kept: it is the USB link's, asked for when USB connected.
                    resetMachineInfo();
                }

                // setBleState assigns bleState before the machine-info request below, so sendLine
                // sees the BLE link as CONNECTED and actually sends.
                setBleState(mapped);

                if (shouldPoll) {
                    requestMachineInfo();

                }
            }

            @Override
            public void onRxBytes(byte[] data, int len) {
                // true selects the BLE line assembler.
                JettingLinkService.this.onRxBytes(true, data, len);
            }
        });

        // ---------- USB SETUP ----------
        usb = new JettingUsbTransport(getApplicationContext(), new JettingUsbTransport.Callback() {

            @Override
            public void onState(LinkState state) {
                // Published first so the sendLine inside requestMachineInfo finds USB connected.
                setUsbState(state);
                if (state == LinkState.CONNECTED) {
                    log("USB connected, disconnecting machine BLE...");
                    // When BLE then reports its own disconnect, usbState is already CONNECTED, so
                    // that callback does not clear the machine info about to be requested over
                    // USB.
                    disconnectBle();
                    requestMachineInfo();

                } else if (bleState != LinkState.CONNECTED) {
                    // A non-CONNECTED USB state clears machine info unless BLE is connected, whose
                    // machine info is kept.
                    resetMachineInfo();
                }
            }

            @Override
            public void onRxBytes(byte[] data, int len) {
                // false selects the USB line assembler.
                JettingLinkService.this.onRxBytes(false, data, len);
            }

            @Override
            public void onLog(String msg) {
                JettingLinkService.this.log("USB: " + msg);
            }
        });

        // ---------- PUCKSENSOR BLE SERVICE ----------
        // Specific Intent for BluetoothLeService
        Intent bleIntent = new Intent(this, BluetoothLeService.class);
        // Bind using BIND_AUTO_CREATE so the service stays alive while bound
        bindService(bleIntent, puckSensorConn, Context.BIND_AUTO_CREATE);

        // Does nothing beyond a log entry when fine-location permission has not been granted.
        startGps();
    }

    /**
     * Clears both the field and the DeviceState copy, notifies device-state listeners, then hands
     * null to every onMachineInfoReceived, so listeners must accept a null MachineInfo.
     */
    private void resetMachineInfo() {
        machineInfo = null;
        deviceState.machineInfo = null;
        log("Machine deleted on disconect: ");
        notifyDeviceStateChanged();
        for (Listener listener : listeners) {
            listener.onMachineInfoReceived(machineInfo);
        }
    }
    // -------------------------------
    // ACCESS
    // -------------------------------

    public static JettingLinkService getInstance() {
        return instance;
    }

    // -------------------------------
    // NOTIFICATION
    // -------------------------------

    private void createNotificationChannel() {
        // Low importance keeps the persistent notification silent.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Jetting Link Service Channel", NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private void startForegroundService() {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle("Jetting Link Active").setContentText("Connected to machine").setSmallIcon(R.mipmap.ic_launcher).setPriority(NotificationCompat.PRIORITY_LOW).setOngoing(true).build();

        // The connected-device type matches the Bluetooth and USB links this service keeps open.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }

    /**
     * startForeground rejects an id of zero, so this must stay non-zero.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "JettingLinkChannel";

    /**
     * The reply arrives later as a JSON line handled by parseMachineInfoJson; if no link is
     * connected, sendLine returns false and the request is silently dropped.
     */
    private void requestMachineInfo() {
        log("Requesting machineInfo...");
        sendLine("machineInfo");
    }
// -------------------------------
// SERVICE LIFECYCLE
// -------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("JettingLinkService: onStartCommand");
        // Asks the system to recreate the service after it is killed, which runs onCreate again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        hasBoundClients = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        hasBoundClients = false;
        // Unbinding is one of the triggers for the two-second idle check.
        checkAutoShutdown();
        return super.onUnbind(intent);
    }

    // -------------------------------
    // BINDER
    // -------------------------------

    private final IBinder binder = new LocalBinder();

    /**
     * Hands in-process clients the service object itself, so they call its public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public JettingLinkService getService() {
            return JettingLinkService.this;
        }
    }

    // -------------------------------
    // LISTENERS
    // -------------------------------

    /**
     * Listener interface for UI updates.
     */
    public interface Listener {
        void onLog(String s);

        void onLineRx(String line);

        void onBleStateChanged(LinkState state);

        void onUsbStateChanged(LinkState state);

        /**
         * Also called with null when machine info is cleared on disconnect.
         */
        default void onMachineInfoReceived(MachineInfo info) {
        }

        /**
         * Always receives the same mutable DeviceState instance, updated in place, not a snapshot.
         */
        default void onDeviceStateChanged(DeviceState state) {
        }
    }

    /**
     * Copy-on-write lets listeners add or remove themselves from inside a callback while the
     * for-each loops below iterate over a snapshot.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener l) {
        if (l != null) {
            // Avbryt eventuell planerad avstängning eftersom en lyssnare precis kommit tillbaka
            shutdownHandler.removeCallbacks(shutdownCheck);

            // addIfAbsent keeps a listener from being registered twice, but the replay below runs
            // even for one that was already present.
            listeners.addIfAbsent(l);
            // Replays current link states and any known machine info so a new listener starts in
            // sync without waiting for the next change.
            l.onBleStateChanged(bleState);
            l.onUsbStateChanged(usbState);
            if (machineInfo != null) {
                l.onMachineInfoReceived(machineInfo);
            }
        }
    }

    /**
     * Does not schedule an idle check; an empty listener list only matters when a state change or
     * unbind runs shutdownCheck.
     */
    public void removeListener(Listener l) {
        if (l != null) {
            listeners.remove(l);
        }
    }

    // -------------------------------
    // STATE
    // -------------------------------

    private final LineAssembler bleAssembler = new LineAssembler();

    /**
     * Each link has its own assembler, so partial lines from BLE and USB never mix.
     */
    private final LineAssembler usbAssembler = new LineAssembler();

    /**
     * volatile because sendLine, shutdownCheck and the transport callbacks read these states,
     * possibly from different threads.
     */
    private volatile LinkState bleState = LinkState.DISCONNECTED;

    private volatile LinkState usbState = LinkState.DISCONNECTED;

    public LinkState getBleState() {
        return bleState;
    }

    public LinkState getUsbState() {
        return usbState;
    }

    // --- Machine info --
    private MachineInfo machineInfo = null;


    private final Gson gson = GsonUtils.getGson();


    public MachineInfo getMachineInfo() {
        return machineInfo;
    }

    public void connectBle() {
        if (!hasBlePermissions()) {
            log("ERROR: Missing Bluetooth Permissions!");
            return;
        }
        // Refused while USB is connected, matching the USB callback that drops BLE when USB
        // connects.
        if (usbState != LinkState.CONNECTED) {
            log("Attempting to connect BLE...");
            ble.connect();
        } else {
            log("Cannot connect BLE while USB is connected.");
        }
    }

    public void disconnectBle() {
        ble.disconnect();
    }

    /**
     * Check if BLE permissions are granted.
     */
    private boolean hasBlePermissions() {
        // Both the scan and the connect runtime permissions must be granted; either one missing
        // blocks connectBle.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    public void connectUsb() {
        log("Manually attempting to connect USB...");
        usb.connect();
    }

    public void disconnectUsb() {
        log("Manually disconnecting USB...");
        usb.disconnect();
    }

    /**
     * -------------------------------
     * SEND TO MACHINE
     * -------------------------------
     */

    public boolean sendLine(String line) {
        if (line == null) return false;

        // The newline ends the command; for example "machineInfo" becomes 12 UTF-8 bytes.
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        boolean sent = false;

        // 1. Send over USB-serial if it's connected
        if (usbState == LinkState.CONNECTED) {
            sent = usb.send(bytes);
        }

        // 2. Also send over Bluetooth if it's connected
        if (bleState == LinkState.CONNECTED) {
            // A BLE failure does not overwrite an earlier USB success, so the result is true when
            // any connected link accepted the bytes.
            if (ble.send(bytes)){
                sent = true;
            }
        }

        return sent;
    }

    /**
     * Repeated states are ignored, so listeners only hear real changes.
     */
    private void setBleState(LinkState state) {
        if (bleState == state) return;
        deviceState.bleState = state;
        // Device-state listeners run before bleState is assigned, so getBleState() inside them
        // still returns the previous value.
        notifyDeviceStateChanged();

        bleState = state;

        for (Listener l : listeners) {
            l.onBleStateChanged(state);
        }

        // Runs on every change, including a connect; the check then aborts because a link is
        // connected.
        checkAutoShutdown();
    }

    private void setUsbState(LinkState state) {
        if (usbState == state) return;

        // Only usbState and the listeners are updated here; DeviceState is not touched.
        usbState = state;

        for (Listener l : listeners) {
            l.onUsbStateChanged(state);
        }

        checkAutoShutdown();
    }

    /**
     * -------------------------------
     * RX HANDLING
     * -------------------------------
     */

    private void onRxBytes(boolean fromBle, byte[] data, int len) {
        Log.v(TAG, "RAW RX: " + new String(data, 0, len, StandardCharsets.UTF_8));
        // Each line assembler's callback below runs once for every complete line it assembles.
        LineAssembler asm = fromBle ? bleAssembler : usbAssembler;

        asm.push(data, len, line -> {
            log("Line RX: " + line);

            String trimmed = line.trim();
            // Blank or whitespace-only lines never reach the buffer, the parsers or listeners.
            if (trimmed.isEmpty()) return;

            // --- LINEBUFFER ---
            String startLine = normalizePrefixLine(line);
            // Uses the untrimmed line; text before "Start:;" is dropped, and lines are buffered
            // only while the line buffer is active.
            if (startLine != null && useLinebuffer) {
                lineBuffer.add(startLine);
                lastMeterPosition = extractMeterPosition(startLine);

            }

            // Prefix matching ignores case, so "$Env:" also counts, but the parsers get the
            // original trimmed text.
            String lower = trimmed.toLowerCase();

            if (lower.startsWith("$env:")) {
                parseMachineEnvLine(trimmed);

            } else if (lower.startsWith("{") && lower.contains("machineinfo")) {
                parseMachineInfoJson(trimmed);
            }

            // Listeners get the untrimmed line after parsing, so onMachineInfoReceived fires
            // before onLineRx for the same line.
            for (Listener l : listeners) l.onLineRx(line);
        });

    }

    /**
     * Reads the text after the first colon following the "actdist" key up to a comma, closing
     * brace or space: {"actdist":12.5,"x":1} gives 12.5. With a space after the colon the scan
     * stops at once, the empty text fails to parse and the result is NaN.
     */
    public static float extractMeterFromRunStatusJson(String line) {
        if (line == null) {
            return Float.NaN; // eller 0f om du hellre vill ha 0
        }

        final String key = "\"actdist\"";
        int keyIndex = line.indexOf(key);
        if (keyIndex < 0) {
            return Float.NaN; // actdist ej hittad
        }

        int colonIndex = line.indexOf(':', keyIndex);
        if (colonIndex < 0) {
            return Float.NaN;
        }

        int start = colonIndex + 1;
        int len = line.length();
        int end = start;

        // Läs efter kolon fram till , eller } eller mellanslag
        while (end < len) {
            char c = line.charAt(end);
            if (c == ',' || c == '}' || c == ' ') {
                break;
            }
            end++;
        }

        String numberPart = line.substring(start, end);
        try {
            return Float.parseFloat(numberPart);
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    /**
     * Example: "Start:;12.5;abc" gives dataStart 7 and the next semicolon at 11, so "12.5" parses
     * to 12.5; "Start:;12.5" with no second semicolon returns NaN.
     */
    public static float extractMeterPosition(String startLine) {
        // Förväntad format: Start:;<meterPosition>;...

        if (startLine == null) {
            return Float.NaN; // eller 0f om du hellre vill ha 0
        }

        final String prefix = "Start:;"; // VIKTIGT: inget mellanslag
        int startIndex = startLine.indexOf(prefix);
        if (startIndex < 0) {
            return Float.NaN; // prefix ej hittad
        }

        int dataStart = startIndex + prefix.length();
        // meterPosition stoppar vid första ';'
        int nextIndex = startLine.indexOf(';', dataStart);
        if (nextIndex < 0) {
            return Float.NaN; // inga fler fält => korrupt rad
        }

        String meterStr = startLine.substring(dataStart, nextIndex);
        try {
            return Float.parseFloat(meterStr);
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    // Finds Start: prefix and returns substring starting at "Start:" (or null if not found.)
    private String normalizePrefixLine(String rawLine) {
        // For example "xxStart:;3;a" becomes "Start:;3;a"; a line that does not contain "Start:;"
        // gives null.
        if (rawLine == null) return null;
        int idx = rawLine.indexOf("Start:;");
        if (idx < 0) return null;
        if (idx > 0) return rawLine.substring(idx);
        return rawLine;
    }

    private void parseMachineInfoJson(String s) {
        try {
            // 1. Basic cleaning
            String cleanJson = s.trim();

            // 2. Fix missing quote after opening brace like {type":...
            if (cleanJson.startsWith("{") && !cleanJson.startsWith("{\"")) {
                // Example: {type":"machineInfo"} becomes {"type":"machineInfo"}; a brace already
                // followed by a quote is left alone.
                cleanJson = "{\"" + cleanJson.substring(1);
            }

            // 3. Fix trailing comma before closing brace {... , }
            if (cleanJson.endsWith(",}")) {
                // Strips the two-character ",}" ending; for example {"a":1,} becomes {"a":1}.
                cleanJson = cleanJson.substring(0, cleanJson.length() - 2) + "}";
            } else if (cleanJson.endsWith(", }")) {
                cleanJson = cleanJson.substring(0, cleanJson.length() - 3) + "}";
            }
            log("Parsing Cleaned JSON: " + cleanJson);

            // Parse with Gson
            MachineInfo info = gson.fromJson(cleanJson, MachineInfo.class);

            // Only objects whose type field equals "machineInfo" ignoring case are accepted; any
            // other JSON is dropped without a log entry.
            if (info != null && "machineInfo".equalsIgnoreCase(info.type)) {
                this.machineInfo = info;
                deviceState.machineInfo = info;

                notifyDeviceStateChanged();
                log("Machine Info SUCCESSFULLY received: " + info);

                for (Listener l : listeners) {
                    l.onMachineInfoReceived(info);
                }
                // If we already have a meter position from the line buffer,
                // send it to the machine immediately.
                if (lastMeterPosition > 0 && useLinebuffer) {
                    setLengthOnMachine(lastMeterPosition);
                }
            }
        } catch (Exception e) {
            // Any parse failure keeps the previous machine info unchanged.
            log("Error parsing MachineInfo JSON: " + e.getMessage());
        }
    }

    public void setLengthOnMachine(float lengthMeter) {
        // The value is appended with no separator using Float.toString, so 12.5 sends
        // "setlength12.5" and values of ten million or more use E notation, such as
        // "setlength1.0E7".
        sendLine("setlength" + lengthMeter);
    }

    public void setlastMeterPosition(float meterPosition) {
        // The next accepted machine-info reply sends this value if it is positive and the line
        // buffer is active.
        lastMeterPosition = meterPosition;
    }

    /**
     * Fallback: Machine internal sensors only if no Puck Sensor is available or fresh.
     */
    private PuckSensorData machineEnvData = null;

    private void parseMachineEnvLine(String trimmedLine) {
        // Only use internal data if no fresh BLE puck sensor is available
        if (hasFreshPuckData()) return;

        try {
            // Drops the five-character "$ENV:" prefix, which onRxBytes matched ignoring case.
            String data = trimmedLine.substring(5).trim(); // Remove "$ENV:"
            // Example: "$ENV: 21.5°C, 22.0°C, 45%" splits into three parts, giving 21.5 from the
            // first and 45 from the third; the second temperature is not used.
            String[] parts = data.split(",");
            if (parts.length >= 3) {
                // Index 0 = Temp 1, Index 1 = Temp 2, Index 2 = Humidity
                float temp = Float.parseFloat(parts[0].replace("°C", "").trim());
                float hum = Float.parseFloat(parts[2].replace("%", "").trim());
                PuckSensorData reading = new PuckSensorData();
                reading.name = "Machine INTERNAL";
                reading.TemperatureC = temp;
                reading.Humidity = hum;
                // Seconds since the epoch, the same unit hasFreshPuckData compares against.
                reading.TimeStamp = (int) (System.currentTimeMillis() / 1000);

                // Kept so startPuckScan can rebroadcast the last machine reading on request.
                machineEnvData = reading;

                // Broadcast within the app
                Intent intent = new Intent("com.norlatro.solutionsskovde.hj_automationsteknik.SOLUTIONS_DATA_UPDATED");
                intent.putExtra("SOLUTIONS_DATA", reading);
                // Restricting the broadcast to this package keeps the reading inside the app.
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Helper to check if we have a very recent reading from a real BLE sensor.
     */
    public boolean hasFreshPuckData() {
        // With the sensor service unbound, machine readings are always used.
        if (_bluetoothLeService == null) return false;
        PuckSensorData puck = _bluetoothLeService.getSavedPuckData();
        if (puck == null) return false;

        // Consider data fresh if it's less than 2 minutes old
        long now = System.currentTimeMillis() / 1000;
        // Fresh means under 120 seconds old: a reading stamped 1000 is fresh at 1119 and stale at
        // 1120.
        return (now - puck.TimeStamp < 120);
    }

    /**
     * Every message also goes to each listener's onLog, including ones raised from transport
     * callbacks.
     */
    private void log(String s) {
        android.util.Log.d(TAG, s);
        for (Listener l : listeners) {
            l.onLog(s);
        }
    }

    /**
     * -------------------------------
     * CLEANUP
     * -------------------------------
     */

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("JettingLinkService: onDestroy");
        // From here on getInstance() returns null.
        instance = null;

        if (_bleBound) {
            unbindService(puckSensorConn);
            _bleBound = false;
        }

        // Each disconnect is wrapped so a failing transport cannot stop the rest of the cleanup;
        // USB is unregistered only after its disconnect returns.
        try {
            ble.disconnect();
        } catch (Throwable ignored) {
        }
        try {
            usb.disconnect();
            usb.unregister();
        } catch (Throwable ignored) {
        }
    }

    // ---------------------------
    // PUCKSENSOR BLE SERVICE
    // ---------------------------

    private BluetoothLeService _bluetoothLeService;
    /**
     * Guards onDestroy so unbindService is called only while the sensor connection is marked
     * bound.
     */
    private boolean _bleBound = false;
    private final ServiceConnection puckSensorConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is where you link the sensor service to the Jetting service
            _bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // Scanning starts only if initialize() reports success; otherwise the service stays
            // bound without scanning.
            _bleBound = true;

            // Ensure the BLE service is initialized
            if (_bluetoothLeService.initialize()) {
                log("Starting PuckSensor search (Scan)...");
                _bluetoothLeService.startScanningForPuckSensor();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            _bleBound = false;
            // Clearing the reference makes hasFreshPuckData return false, so machine environment
            // lines are used again.
            _bluetoothLeService = null;
        }
    };


    /**
     * Restarts the sensor scan if bound, and rebroadcasts the cached machine reading at once when
     * no fresh sensor reading exists, so receivers get a value immediately.
     */
    public void startPuckScan() {
        if (_bluetoothLeService != null) {
            _bluetoothLeService.startScanningForPuckSensor();
        }
        // Broadcast latest machine data immediately if we don't have a fresh live sensor
        if (!hasFreshPuckData() && machineEnvData != null) {
            Intent intent = new Intent("com.norlatro.solutionsskovde.hj_automationsteknik.SOLUTIONS_DATA_UPDATED");
            intent.putExtra("SOLUTIONS_DATA", machineEnvData);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

    // ---------------------------
    // GPS
    // ---------------------------

    private LocationManager locationManager;

    public void startGps() {
        // check permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            log("GPS permission missing");
            return;
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        // Coarse accuracy at low power is enough for the location stored in DeviceState.
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // Requests one reading only, delivered on the main looper; later position changes are not
        // tracked, and a SecurityException leaves the GPS fields untouched.
        try {
            // request a single location reading
            locationManager.requestSingleUpdate(criteria, location -> {
                deviceState.gpsLat = location.getLatitude();
                deviceState.gpsLon = location.getLongitude();
                deviceState.gpsElevation = location.getAltitude();

                notifyDeviceStateChanged();
                log("GPS updated: " + deviceState.gpsLat + "," + deviceState.gpsLon + "," + deviceState.gpsElevation);

            }, Looper.getMainLooper());
        } catch (SecurityException e) {

        }
    }

    /**
     * One mutable instance shared by getDeviceState and every onDeviceStateChanged call; its
     * fields are written in place.
     */
    private final DeviceState deviceState = new DeviceState();

    public DeviceState getDeviceState() {
        return deviceState;
    }

    private void notifyDeviceStateChanged() {
        for (Listener l : listeners) {
            l.onDeviceStateChanged(deviceState);
        }
    }
    private final Runnable shutdownCheck = () -> {
        // Any state other than CONNECTED, such as SCANNING or RECONNECTING, counts as idle.
        boolean bleIdle = bleState != LinkState.CONNECTED;
        boolean usbIdle = usbState != LinkState.CONNECTED;
        boolean noClients = listeners.isEmpty();

        if (hasBoundClients) {
            log("Shutdown aborted - service still bound to client");
            return;
        }

        if (bleIdle && usbIdle && !useLinebuffer && noClients) {
            log("Auto shutdown (5s idle)");

            try {
                // The notification is removed before stopSelf so it does not stay behind after
                // shutdown.
                stopForeground(STOP_FOREGROUND_REMOVE);
            } catch (Exception ignored) {
            }

            stopSelf();
        } else {
            log("Shutdown aborted - service still in use");
        }
    };

    /**
     * Each call replaces the pending check, so it runs two seconds after the last trigger: three
     * state changes 500 ms apart produce a single check two seconds after the third.
     */
    private void checkAutoShutdown() {
        // Ta bort gammal timer om den finns
        shutdownHandler.removeCallbacks(shutdownCheck);

        // Kör idle-kontrollen efter 2 sekunder
        shutdownHandler.postDelayed(shutdownCheck, 2000);
    }
}
