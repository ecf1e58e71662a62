/*
 * Stand-in for the USB serial driver library: a USB CDC ACM serial device. Line coding and the
 * DTR/RTS lines are set with the class requests of the communications interface.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Has one port, and every request it sends carries index 0, whereas the library's driver uses the
 * control interface's number; opening sends DTR and RTS both off.
 */
final class CdcAcmSerialDriver implements UsbSerialDriver {
    private final UsbSerialPort port;

    CdcAcmSerialDriver(UsbDevice device) { port = new Port(device); }

    @Override public List<UsbSerialPort> getPorts() { return Collections.singletonList(port); }

    private static final class Port extends BulkSerialPort {
        private static final int OUT = UsbConstants.USB_TYPE_CLASS | 0x01;
        private boolean dtr, rts;

        Port(UsbDevice device) { super(device); }

        @Override void init() throws IOException { lines(); }

        @Override public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits};
            control(OUT, 0x20, 0, 0, coding);
        }

        @Override public void setDTR(boolean value) throws IOException { dtr = value; lines(); }
        @Override public void setRTS(boolean value) throws IOException { rts = value; lines(); }

        private void lines() throws IOException { control(OUT, 0x22, (dtr ? 1 : 0) | (rts ? 2 : 0), 0, null); }
    }
}
