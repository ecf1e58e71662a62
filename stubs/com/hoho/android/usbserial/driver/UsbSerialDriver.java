/*
 * Stand-in for the USB serial driver library: a driver for one USB device and its ports.
 */
package com.hoho.android.usbserial.driver;

import java.util.List;

public interface UsbSerialDriver {
    List<UsbSerialPort> getPorts();
}
