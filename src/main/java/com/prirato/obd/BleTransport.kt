/*
 * Opens a GATT connection to a BLE adapter by address and uses it as a text serial line for
 * commands. The constructor runs four steps in strict order: connect, discover services, look up
 * characteristics and subscribe to notifications. It blocks on a latch after each step until the
 * GATT callback releases it. Notifications go into one queue and write acknowledgements into
 * another, and exchange reads both. A shared failure field lets any callback end whichever wait is
 * pending.
 */
package com.prirato.obd

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.prirato.core.PromptBuffer
import com.prirato.core.Transport
import com.brarifen.pro.ObdBleProfiles
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@SuppressLint("MissingPermission")
class BleTransport(
    private val context: Context,
    address: String,
    private val service: UUID,
    private val tx: UUID,
    private val rx: UUID
) : Transport {
    /**
     * Each latch is released once by its callback. On any connection error all three are released,
     * so the waiting constructor step wakes and waitFor raises the stored failure.
     */
    private val connected = CountDownLatch(1)
    private val discovered = CountDownLatch(1)
    private val subscribed = CountDownLatch(1)
    private val incoming = LinkedBlockingQueue<ByteArray>()
    /**
     * Status codes from onCharacteristicWrite, read only for acknowledged writes.
     */
    private val writes = LinkedBlockingQueue<Int>()
    /**
     * Volatile because the GATT callback thread sets it while the caller's thread reads it. Once
     * it is set, every later wait and exchange throws its text.
     */
    @Volatile private var failure: String? = null

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // A disconnect also offers an empty array, so an exchange blocked on poll wakes and
            // sees the failure on its next pass.
            if (status != BluetoothGatt.GATT_SUCCESS) { failure = "GATT status $status"; connected.countDown(); discovered.countDown(); subscribed.countDown() }
            else if (newState == BluetoothProfile.STATE_CONNECTED) connected.countDown()
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) { failure = "BLE disconnected"; connected.countDown(); discovered.countDown(); subscribed.countDown(); incoming.offer(ByteArray(0)) }
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) { if (status != BluetoothGatt.GATT_SUCCESS) failure = "Service discovery $status"; discovered.countDown() }
        @Deprecated("Legacy notification callback")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) { incoming.offer(@Suppress("DEPRECATION") c.value.copyOf()) }
        // The value is copied so that each queued entry is independent of the array passed in.
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) { incoming.offer(value.copyOf()) }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) { writes.offer(status) }
        // Result of writing the notification-enable descriptor. Any status releases subscribed,
        // and a non-success status records failure first so that waitFor throws.
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) { if (status != BluetoothGatt.GATT_SUCCESS) failure = "CCCD status $status"; subscribed.countDown() }
    }

    private var gatt: BluetoothGatt? = null
    private var writer: BluetoothGattCharacteristic? = null

    init {
        try {
            val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: error("Bluetooth unavailable")
            gatt = adapter.getRemoteDevice(address).connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            waitFor(connected, "BLE connect")
            // Discovery is requested only after the connect wait has passed.
            check(gatt!!.discoverServices()) { "Cannot discover GATT services" }
            waitFor(discovered, "BLE services")
            val characteristics = resolveCharacteristics(gatt!!) ?: error("UART service/characteristics not found on BLE adapter")
            writer = characteristics.first
            val reader = characteristics.second
            // Replies arrive only through notify or indicate, so an RX characteristic with neither
            // could never be read.
            require(reader.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) { "RX does not notify" }
            check(gatt!!.setCharacteristicNotification(reader, true))
            // Client characteristic configuration descriptor. If it is absent, only
            // setCharacteristicNotification is relied on and the subscribe wait is skipped.
            val cccd = reader.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
            if (cccd != null) {
                // Notify is chosen when RX offers both notify and indicate.
                cccd.value = if (reader.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                check(gatt!!.writeDescriptor(cccd))
                waitFor(subscribed, "BLE subscribe")
            }
        } catch (e: Exception) {
            // Any failure closes the half-open GATT before the exception reaches the caller.
            close(); throw e
        }
    }

    /**
     * Waits at most 15 s. A timeout and a failure recorded by a callback each become an exception
     * with its own message.
     */
    private fun waitFor(latch: CountDownLatch, label: String) {
        check(latch.await(15, TimeUnit.SECONDS)) { "$label timeout" }
        failure?.let { error(it) }
    }

    /**
     * Synchronized so that only one command at a time uses the shared queues.
     */
    @Synchronized
    override fun exchange(command: String): String {
        failure?.let { error(it) }
        // Drops notifications and acknowledgements left from earlier traffic so they are not taken
        // as this reply.
        incoming.clear(); writes.clear()
        val c = writer ?: error("BLE closed")
        // An acknowledged write is used whenever TX supports it. Otherwise write-without-response
        // must be available.
        val acknowledged = c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0
        require(acknowledged || c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) { "TX not writable" }
        c.writeType = if (acknowledged) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        (command + "\r").toByteArray().toList().chunked(20).forEach { chunk ->
            c.value = chunk.toByteArray()
            // The command is sent in 20-byte pieces with a carriage return appended. A
            // 44-character command becomes 45 bytes, sent as 20, 20 and 5.
            check((gatt ?: error("BLE closed")).writeCharacteristic(c)) { "BLE write rejected" }
            // Each acknowledged piece waits up to 5 s for its status, and a timeout (poll returns
            // null) fails this check. Unacknowledged pieces are paced by a 35 ms pause.
            if (acknowledged) check(writes.poll(5, TimeUnit.SECONDS) == BluetoothGatt.GATT_SUCCESS) { "BLE write failed" }
            else Thread.sleep(35)
        }
        // Notifications are fed to PromptBuffer until it returns a complete reply, within 15 s in
        // total. Polling in 250 ms steps lets a recorded failure end the loop early.
        val response = PromptBuffer(); val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15)
        while (System.nanoTime() < deadline) { failure?.let { error(it) }; val part = incoming.poll(250, TimeUnit.MILLISECONDS) ?: continue; response.feed(part)?.let { return it } }
        error("BLE response timeout")
    }

    /**
     * Sets failure first so that a running exchange or wait throws, then wakes a blocked poll with
     * an empty array. A second call finds gatt null and only repeats the failure and the wake-up.
     */
    override fun close() { failure = "BLE closed"; incoming.offer(ByteArray(0)); gatt?.disconnect(); gatt?.close(); gatt = null }

    /**
     * ObdBleProfiles returns a list whose first two entries are paired as TX and RX. A null result
     * makes construction fail.
     */
    private fun resolveCharacteristics(g: BluetoothGatt): Pair<BluetoothGattCharacteristic, BluetoothGattCharacteristic>? =
        ObdBleProfiles.resolve(g, service, tx, rx)?.let { it[0] to it[1] }
}
