// Stand-in for the felhr UsbSerial library (com.felhr.usbserial): the line setting constants the port
// uses and the read callback.
package com.felhr.usbserial;

/**
 * The library's interface also declares the port's methods.
 */
public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;

    int STOP_BITS_1 = 1;
    int STOP_BITS_2 = 2;
    int STOP_BITS_15 = 3;

    int PARITY_NONE = 0;

    int FLOW_CONTROL_OFF = 0;

    /** Receives each chunk of bytes read from the device, on the reader thread. */
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
