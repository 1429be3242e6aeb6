// Stand-in for the felhr UsbSerial library (com.felhr.usbserial): the serial port interface, its line setting
// constants and the read callback.
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_5 = 5;
    int DATA_BITS_6 = 6;
    int DATA_BITS_7 = 7;
    int DATA_BITS_8 = 8;

    int STOP_BITS_1 = 1;
    int STOP_BITS_2 = 2;
    int STOP_BITS_15 = 3;

    int PARITY_NONE = 0;
    int PARITY_ODD = 1;
    int PARITY_EVEN = 2;
    int PARITY_MARK = 3;
    int PARITY_SPACE = 4;

    int FLOW_CONTROL_OFF = 0;

    boolean open();
    void write(byte[] buffer);
    int read(UsbReadCallback callback);
    void close();
    void setBaudRate(int baudRate);
    void setDataBits(int dataBits);
    void setStopBits(int stopBits);
    void setParity(int parity);
    void setFlowControl(int flowControl);

    /** Receives each chunk of bytes read from the device, on the reader thread. */
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
