/*
 * Stand-in for the USB serial driver library: picks the driver for a USB device, by the CH34x
 * vendor and product ids or by a CDC ACM data interface, and returns null for any other device.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

public final class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() { return DEFAULT; }

    public UsbSerialDriver probeDevice(UsbDevice device) {
        if (Ch34xSerialDriver.supports(device)) return new Ch34xSerialDriver(device);
        for (int i = 0; i < device.getInterfaceCount(); i++)
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)
                return new CdcAcmSerialDriver(device);
        return null;
    }
}
