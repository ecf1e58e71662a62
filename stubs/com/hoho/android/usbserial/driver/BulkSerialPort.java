/*
 * Stand-in for the USB serial driver library: the part every chip shares. It claims the interface
 * that holds a bulk IN and a bulk OUT endpoint, moves data with bulk transfers and leaves line
 * settings to the chip's own control requests.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * Holds the port logic the chip drivers share: open claims an interface and runs the chip's init,
 * and reads, writes and control requests then go through the open connection.
 */
abstract class BulkSerialPort implements UsbSerialPort {
    final UsbDevice device;
    UsbDeviceConnection connection;
    private UsbInterface claimed;
    private UsbEndpoint in, out;

    BulkSerialPort(UsbDevice device) { this.device = device; }

    @Override public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) throw new IOException("Port already open");
        // Only the first interface that has both a bulk IN and a bulk OUT endpoint is claimed,
        // whereas the library's CDC ACM driver also claims the control interface.
        for (int i = 0; i < device.getInterfaceCount() && claimed == null; i++) {
            UsbInterface face = device.getInterface(i);
            UsbEndpoint bulkIn = null, bulkOut = null;
            for (int e = 0; e < face.getEndpointCount(); e++) {
                UsbEndpoint point = face.getEndpoint(e);
                if (point.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (point.getDirection() == UsbConstants.USB_DIR_IN) bulkIn = point; else bulkOut = point;
            }
            if (bulkIn == null || bulkOut == null) continue;
            if (!connection.claimInterface(face, true)) throw new IOException("Cannot claim USB interface " + i);
            claimed = face; in = bulkIn; out = bulkOut;
        }
        if (claimed == null) throw new IOException("No bulk endpoints on USB device");
        this.connection = connection;
        try { init(); } catch (IOException e) { close(); throw e; }
    }

    /** Chip set-up after the interface is claimed. */
    abstract void init() throws IOException;

    @Override public void write(byte[] data, int timeoutMillis) throws IOException {
        int offset = 0;
        while (offset < data.length) {
            int sent = opened().bulkTransfer(out, data, offset, data.length - offset, timeoutMillis);
            if (sent <= 0) throw new IOException("USB write failed after " + offset + " of " + data.length + " bytes");
            offset += sent;
        }
    }

    @Override public int read(byte[] buffer, int timeoutMillis) throws IOException {
        int count = opened().bulkTransfer(in, buffer, buffer.length, timeoutMillis);
        return Math.max(count, 0);
    }

    /** Sends a control request to the chip; a negative result is an error. */
    int control(int requestType, int request, int value, int index, byte[] data) throws IOException {
        int result = opened().controlTransfer(requestType, request, value, index, data, data == null ? 0 : data.length, 5000);
        if (result < 0) throw new IOException("USB control request 0x" + Integer.toHexString(request) + " failed");
        return result;
    }

    UsbDeviceConnection opened() throws IOException {
        if (connection == null) throw new IOException("Port not open");
        return connection;
    }

    @Override public void close() {
        if (connection != null && claimed != null) connection.releaseInterface(claimed);
        connection = null; claimed = null;
    }
}
