/*
 * Stand-in for the USB serial driver library: the WCH CH340/CH341 serial chip (vendor 0x1A86).
 * Baud rate, line format and modem lines are set through the chip's vendor control requests.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Has one port: init sends two vendor requests, then sets 9600 baud, 8 data bits, one stop bit, no
 * parity, and both modem lines off.
 */
public final class Ch34xSerialDriver implements UsbSerialDriver {
    private final UsbSerialPort port;

    public Ch34xSerialDriver(UsbDevice device) { port = new Port(device); }

    static boolean supports(UsbDevice device) {
        return device.getVendorId() == 0x1A86 && (device.getProductId() == 0x7523 || device.getProductId() == 0x5523);
    }

    @Override public List<UsbSerialPort> getPorts() { return Collections.singletonList(port); }

    private static final class Port extends BulkSerialPort {
        private static final int OUT = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
        private static final int IN = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN;
        private boolean dtr, rts;

        Port(UsbDevice device) { super(device); }

        @Override void init() throws IOException {
            control(IN, 0x5F, 0, 0, new byte[2]);
            control(OUT, 0xA1, 0, 0, null);
            setParameters(9600, 8, STOPBITS_1, PARITY_NONE);
            modemLines();
        }

        @Override public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (baudRate <= 0) throw new IllegalArgumentException("Invalid baud rate " + baudRate);
            long factor = 1532620800L / baudRate;
            int divisor = 3;
            while (factor > 0xFFF0 && divisor > 0) { factor >>= 3; divisor--; }
            if (factor > 0xFFF0) throw new IOException("Unsupported baud rate " + baudRate);
            factor = 0x10000 - factor;
            control(OUT, 0x9A, 0x1312, (int) ((factor & 0xFF00) | divisor), null);
            control(OUT, 0x9A, 0x0F2C, (int) (factor & 0xFF), null);
            if (dataBits < 5 || dataBits > 8) throw new IllegalArgumentException("Invalid data bits " + dataBits);
            int format = 0xC0 | (dataBits - 5);
            if (parity != PARITY_NONE) format |= 0x08 | ((parity - 1) << 4);
            if (stopBits != STOPBITS_1) format |= 0x04;
            control(OUT, 0x9A, 0x2518, format, null);
        }

        @Override public void setDTR(boolean value) throws IOException { dtr = value; modemLines(); }
        @Override public void setRTS(boolean value) throws IOException { rts = value; modemLines(); }

        private void modemLines() throws IOException {
            control(OUT, 0xA4, ~((dtr ? 1 << 5 : 0) | (rts ? 1 << 6 : 0)) & 0xFFFF, 0, null);
        }
    }
}
