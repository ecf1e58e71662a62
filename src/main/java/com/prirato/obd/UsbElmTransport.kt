/*
 * Drives an ELM-type adapter through a USB serial chip. Construction probes a driver for the
 * device, opens it and configures the first port. exchange writes the command with a carriage
 * return and then reads until PromptBuffer yields a full reply. Any setup failure closes what was
 * opened and rethrows.
 */
package com.prirato.obd

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.prirato.core.PromptBuffer
import com.prirato.core.Transport
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber

class UsbElmTransport(manager: UsbManager, device: UsbDevice, baud: Int) : Transport {
    private val driver = checkNotNull(UsbSerialProber.getDefaultProber().probeDevice(device)) { "USB chip not recognized" }
    private val connection = checkNotNull(manager.openDevice(device)) { "USB permission required" }
    /**
     * When the driver exposes no port, the connection that is already open is closed before
     * failing.
     */
    private val port = driver.ports.firstOrNull() ?: run {
        connection.close()
        error("No USB serial port")
    }
    init {
        try {
            port.open(connection)
            port.setParameters(baud, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            try { port.setDTR(true); port.setRTS(true) } catch (_: UnsupportedOperationException) {} // not every driver supports DTR/RTS
        } catch (e: Exception) { close(); throw e }
    }

    @Synchronized override fun exchange(command: String): String {
        port.write((command + "\r").toByteArray(), 3000)
        val response = PromptBuffer()
        val buffer = ByteArray(1024)
        // The deadline is 15 s in nanoseconds. Each read waits up to 500 ms, so the deadline is
        // checked at least that often.
        val deadline = System.nanoTime() + 15_000_000_000L
        while (System.nanoTime() < deadline) {
            val count = port.read(buffer, 500)
            if (count > 0) response.feed(buffer, count)?.let { return it }
        }
        error("USB ELM response timeout")
    }
    /**
     * The finally block closes the USB connection even when closing the port throws.
     */
    override fun close() { try { port.close() } finally { connection.close() } }
}
