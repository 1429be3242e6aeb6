// Stand-in for the felhr UsbSerial library (com.felhr.usbserial): a CDC ACM serial port over android.hardware.usb.
// It claims the interface with a bulk IN and a bulk OUT endpoint, sends line settings as SET_LINE_CODING,
// writes with bulkTransfer on the OUT endpoint and reads the IN endpoint with a UsbRequest on one daemon thread.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

public class UsbSerialDevice implements UsbSerialInterface {
    private static final String TAG = "UsbSerialDevice";
    private static final int TIMEOUT_MS = 1000;
    private static final int READ_WAIT_MS = 100;
    private static final int IDLE_SLEEP_MS = 10;
    private static final int MAX_CHUNK = 16384;

    private final UsbDeviceConnection connection;
    private final UsbInterface dataInterface;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    private final int controlIndex;

    private int baudRate = 9600;
    private int dataBits = DATA_BITS_8;
    private int stopBits = STOP_BITS_1;
    private int parity = PARITY_NONE;

    private volatile boolean opened;
    private volatile boolean reading;
    private Thread readerThread;

    private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface dataInterface,
                            UsbEndpoint in, UsbEndpoint out, int controlIndex) {
        this.connection = connection;
        this.dataInterface = dataInterface;
        this.inEndpoint = in;
        this.outEndpoint = out;
        this.controlIndex = controlIndex;
    }

    /** Returns a port for the first interface with a bulk IN and a bulk OUT endpoint, or null. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        // Every device is driven here as a CDC ACM port. The library instead chooses a
        // chip-specific driver, such as FTDI or CP210x, by vendor and product ID.
        if (device == null || connection == null) return null;
        int controlIndex = -1;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controlIndex < 0) {
                controlIndex = iface.getId();
            }
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < iface.getEndpointCount(); e++) {
                UsbEndpoint ep = iface.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN && in == null) in = ep;
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT && out == null) out = ep;
            }
            if (in != null && out != null) {
                // Line coding goes to the CDC communication interface if there is one, else to this one.
                return new UsbSerialDevice(connection, iface, in, out,
                        controlIndex >= 0 ? controlIndex : iface.getId());
            }
        }
        return null;
    }

    public boolean open() {
        // Only the data interface is claimed and the line coding sent. The library's CDC open also
        // sends SET_CONTROL_LINE_STATE and starts its own read and write threads.
        if (!connection.claimInterface(dataInterface, true)) return false;
        opened = true;
        sendLineCoding();
        return true;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        sendLineCoding();
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        sendLineCoding();
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        sendLineCoding();
    }

    public void setParity(int parity) {
        this.parity = parity;
        sendLineCoding();
    }

    /** Only "no flow control" is supported, which needs no request. */
    public void setFlowControl(int flowControl) {
        if (flowControl != FLOW_CONTROL_OFF) Log.w(TAG, "Flow control " + flowControl + " not supported");
    }

    /** CDC ACM SET_LINE_CODING: dwDTERate (4, little endian), bCharFormat, bParityType, bDataBits. */
    private void sendLineCoding() {
        if (!opened) return;
        int charFormat = stopBits == STOP_BITS_15 ? 1 : stopBits == STOP_BITS_2 ? 2 : 0;
        byte[] coding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) charFormat, (byte) parity, (byte) dataBits
        };
        int n = connection.controlTransfer(0x21, 0x20, 0, controlIndex, coding, coding.length, TIMEOUT_MS);
        if (n < 0) Log.w(TAG, "SET_LINE_CODING failed");
    }

    /** Sends the bytes on the bulk OUT endpoint, on the calling thread. */
    public void write(byte[] buffer) {
        // This blocks until every chunk is sent or one transfer fails. The library's write only
        // queues the bytes for its write thread.
        if (!opened || buffer == null) return;
        int offset = 0;
        while (offset < buffer.length) {
            int len = Math.min(MAX_CHUNK, buffer.length - offset);
            int sent = connection.bulkTransfer(outEndpoint, buffer, offset, len, TIMEOUT_MS);
            if (sent <= 0) {
                Log.w(TAG, "bulkTransfer OUT failed: " + sent);
                return;
            }
            offset += sent;
        }
    }

    /**
     * Starts one daemon thread that hands each received chunk to the callback. The read request is set up
     * before this returns. Each request asks for one packet (the IN endpoint's max packet size).
     */
    public int read(UsbReadCallback callback) {
        // The reader thread starts here rather than in open. A second call returns -1, where the
        // library would just replace the callback.
        if (!opened || reading) return -1;
        UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, inEndpoint)) return -1;
        reading = true;
        readerThread = new Thread(() -> readLoop(request, callback), "UsbSerialDevice-reader");
        readerThread.setDaemon(true);
        readerThread.start();
        return 0;
    }

    private void readLoop(UsbRequest request, UsbReadCallback callback) {
        ByteBuffer buffer = ByteBuffer.allocate(Math.max(1, inEndpoint.getMaxPacketSize()));
        boolean queued = false;
        try {
            while (reading) {
                if (!queued) {
                    buffer.clear();
                    queued = request.queue(buffer);
                    if (!queued) {
                        Thread.sleep(IDLE_SLEEP_MS);
                        continue;
                    }
                }
                UsbRequest done;
                try {
                    done = connection.requestWait(READ_WAIT_MS);
                } catch (TimeoutException e) {
                    continue; // still queued; check whether we should stop
                }
                if (done != request) {
                    Thread.sleep(IDLE_SLEEP_MS);
                    continue;
                }
                queued = false;
                int n = buffer.position();
                if (n > 0) {
                    callback.onReceivedData(Arrays.copyOf(buffer.array(), n));
                } else {
                    Thread.sleep(IDLE_SLEEP_MS);
                }
            }
        } catch (InterruptedException e) {
            // close() asked us to stop
        } catch (RuntimeException e) {
            if (reading) Log.w(TAG, "Reader stopped", e);
        } finally {
            request.cancel();
            request.close();
        }
    }

    /** Stops the reader thread and releases the interface. */
    public void close() {
        reading = false;
        Thread t = readerThread;
        readerThread = null;
        if (t != null) {
            t.interrupt();
            try {
                t.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (opened) {
            opened = false;
            connection.releaseInterface(dataInterface);
        }
    }
}
