/*
 * Stand-in for the USB serial driver library (not served by any registry reached here): one serial
 * port of a USB chip, opened on a UsbDeviceConnection. Only the members the app calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.Closeable;
import java.io.IOException;

public interface UsbSerialPort extends Closeable {
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;
    void setDTR(boolean value) throws IOException;
    void setRTS(boolean value) throws IOException;
    void write(byte[] data, int timeoutMillis) throws IOException;
    /** Reads what arrives within the timeout into buffer; returns the byte count, 0 on timeout. */
    int read(byte[] buffer, int timeoutMillis) throws IOException;
}
