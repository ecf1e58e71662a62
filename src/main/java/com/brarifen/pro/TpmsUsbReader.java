/*
 * Reads a USB serial TPMS receiver until told to stop and passes each decoded reading to a
 * listener. It checks the device pair and permission, opens the first serial port at 19200 baud
 * 8N1, and feeds raw bytes to a Tpms007Frames parser, blocking the calling thread the whole time.
 */
package com.brarifen.pro;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.Ch34xSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class TpmsUsbReader {
    private TpmsUsbReader() {
    }

    static void read(UsbManager manager, UsbDevice device, BooleanSupplier running,
            Consumer<Tpms007Frames.Reading> listener) throws IOException {
        if (device.getVendorId() != 0x1A86 || device.getProductId() != 0x7523)
            throw new IOException("Unsupported TPMS007 USB interface");
        if (!manager.hasPermission(device)) throw new IOException("USB permission required");
        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) throw new IOException("USB receiver could not be opened");
        // The port closes at the end of this block, before the finally closes the connection it
        // was opened on.
        try (var port = new Ch34xSerialDriver(device).getPorts().get(0)) {
            port.open(connection);
            port.setParameters(19_200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            var parser = new Tpms007Frames();
            var buffer = new byte[256];
            while (running.getAsBoolean()) {
                // The 400 ms timeout limits how long a stop request waits before the loop notices
                // it.
                var read = port.read(buffer, 400);
                // running is checked again so that bytes read after a stop are never parsed or
                // delivered.
                if (read > 0 && running.getAsBoolean()) parser.append(buffer, 0, read, listener);
            }
        } finally {
            connection.close();
        }
    }
}
