/*
 * Connects to a USB serial adapter whose vendor id is listed in the device_filter XML resource,
 * and passes received bytes, link states and log lines to a Callback. connect picks the first
 * attached device with a listed vendor id and takes its baud rate from the same XML entry. It then
 * either opens the port at once or asks the user for permission, in which case the broadcast
 * receiver opens the port when the grant arrives. The receiver also calls connect on attach and
 * disconnect on detach, so the link follows the cable. The receiver registered in the constructor
 * stays active until unregister is called.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class JettingUsbTransport {

    private static final String TAG = "JettingUsbTransport";
    private static final String ACTION_USB_PERMISSION = "com.example.app.USB_PERMISSION";

    /**
     * Implemented by the owner; onRxBytes receives the library's buffer and its full length as n.
     */
    public interface Callback {
        void onState(LinkState s);
        void onLog(String msg);
        void onRxBytes(byte[] buf, int n);
    }

    private final Context ctx;
    private final UsbManager usbManager;
    private final Callback cb;

    private UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    private UsbSerialDevice serialPort;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True only after the port has opened and reading has started; connect returns early while it
     * is set, and send refuses to write while it is clear.
     */
    private boolean isReading = false;
    private int baudRate = 9600; // Standard, skrivs över av filtret

    public JettingUsbTransport(Context context, Callback cb) {
        // The application context keeps the receiver and the permission intent independent of any
        // activity's lifetime.
        this.ctx = context.getApplicationContext();
        this.cb = cb;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Not exported: system attach and detach broadcasts still arrive, and connect addresses
        // the permission result to the app's own package.
        ctx.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** Stops listening for USB broadcasts; call when the transport is discarded. */
    public void unregister() {
        ctx.unregisterReceiver(usbReceiver);
    }

    // Callback för när datan kommer in
    private final UsbSerialInterface.UsbReadCallback readCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] data) {
            // Null or empty reads from the library are dropped, so the callback only ever sees
            // data.
            if (data != null && data.length > 0) {
                cb.onRxBytes(data, data.length);
            }
        }
    };

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (granted) {
                        // The grant refers to the device chosen in connect, which is opened only
                        // if that selection is still set.
                        if (usbDevice != null) openSerialPort();
                    } else {
                        cb.onLog("USB Permission denied.");
                        cb.onState(LinkState.DISCONNECTED);
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                cb.onLog("USB device attached.");
                connect();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                cb.onLog("USB device detached.");
                // Any detached device triggers disconnect; it is not compared with the device in
                // use.
                disconnect();
            }
        }
    };

    public void connect() {
        // An open port turns repeat calls into no-ops, which also makes attach broadcasts ignored
        // while connected.
        if (isReading) return;
        cb.onLog("Searching for USB devices...");
        cb.onState(LinkState.CONNECTING);

        // Läs in listan över tillåtna leverantörer/enheter
        Map<Integer, Integer> allowedDevices = loadAllowedDevices();

        // The filter is read again on every call, and vendor ids missing from it never match.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList.isEmpty()) {
            cb.onLog("No USB devices found.");
            cb.onState(LinkState.DISCONNECTED);
            return;
        }

        // Only the vendor id is compared, and the first match in the HashMap's unspecified order
        // wins. For example, with the filter entry 1027→115200, any attached device with vendor id
        // 1027 is chosen and opened at 115200 baud.
        for (UsbDevice device : deviceList.values()) {
            int vId = device.getVendorId();
            if (allowedDevices.containsKey(vId)) {
                usbDevice = device;
                baudRate = allowedDevices.get(vId); // Sätt rätt baudrate från XML
                if (usbManager.hasPermission(usbDevice)) {
                    openSerialPort();
                } else {
                    cb.onLog("Requesting USB permission...");
                    // The answer comes back as an ACTION_USB_PERMISSION broadcast to usbReceiver,
                    // which opens the port; the state stays CONNECTING until then.
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ACTION_USB_PERMISSION).setPackage(ctx.getPackageName()), PendingIntent.FLAG_MUTABLE);
                    usbManager.requestPermission(usbDevice, mPermissionIntent);
                }
                // Returns after the first match, even if opening it fails.
                return;
            }
        }
        cb.onLog("No matching Acme USB device found.");
        cb.onState(LinkState.DISCONNECTED);
    }

    public void disconnect() {
        // Works with nothing open and always reports DISCONNECTED; the port is closed before its
        // underlying connection.
        cb.onLog("Disconnecting USB...");
        isReading = false;
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
        cb.onState(LinkState.DISCONNECTED);
    }

    public boolean send(byte[] data) {
        // Writes only while the port is open and reading. true means the bytes were handed to the
        // library, not that they reached the device.
        if (serialPort != null && isReading) {
            serialPort.write(data);
            return true;
        }
        return false;
    }

    private void openSerialPort() {
        cb.onLog("Opening serial port (" + baudRate + " baud)...");
        connection = usbManager.openDevice(usbDevice);
        // A null result means the library has no driver for this device; the opened connection is
        // then closed.
        serialPort = UsbSerialDevice.createUsbSerialDevice(usbDevice, connection);

        if (serialPort != null) {
            if (serialPort.open()) {
                // 8 data bits, 1 stop bit, no parity and no flow control are fixed; only the baud
                // rate comes from the filter.
                serialPort.setBaudRate(baudRate);
                serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                // Reading starts before isReading is set, and early data still goes straight to
                // the callback.
                serialPort.read(readCallback);

                isReading = true;
                cb.onState(LinkState.CONNECTED);
                cb.onLog("USB Connected.");
            } else {
                cb.onLog("Failed to open serial port.");
                connection.close();
                cb.onState(LinkState.DISCONNECTED);
            }
        } else {
            cb.onLog("Device not supported by USB Serial library.");
            if (connection != null) connection.close();
            cb.onState(LinkState.DISCONNECTED);
        }
    }

    // Laddar din tillåtna lista från res/xml/device_filter.xml
    private Map<Integer, Integer> loadAllowedDevices() {
        // Maps vendor id to baud rate for each usb-device element that has both attributes. Both
        // must be decimal text for Integer.parseInt, e.g. vendor-id="1027" baudrate="9600" gives
        // 1027→9600. A parse error ends the loop and keeps the entries read so far. A repeated
        // vendor id keeps the later baud rate.
        Map<Integer, Integer> map = new HashMap<>();
        try (XmlResourceParser parser = ctx.getResources().getXml(R.xml.device_filter)) {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    String vId = parser.getAttributeValue(null, "vendor-id");
                    String bRate = parser.getAttributeValue(null, "baudrate");
                    if (vId != null && bRate != null) {
                        map.put(Integer.parseInt(vId), Integer.parseInt(bRate));
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading device_filter.xml", e);
        }
        return map;
    }
}
