/*
 * Opens transports to an OBD adapter over BLE, classic Bluetooth, USB or a Wi-Fi socket. BLE and
 * USB are handed to library transports. Classic Bluetooth and Wi-Fi wrap the socket's streams in
 * Stream, whose close also closes the socket. Stream serialises exchanges, sends each command
 * ending in a carriage return, and polls for input until PromptBuffer reports a complete reply,
 * the 15-second deadline passes, or close is called.
 */
package com.brarifen.pro;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;

import com.prirato.core.PromptBuffer;
import com.prirato.core.Transport;
import com.prirato.obd.BleTransport;
import com.prirato.obd.UsbElmTransport;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class ObdConnections {
    interface Factory { Transport open() throws Exception; }
    static Transport ble(Context context, String address) {
        return new BleTransport(context, address, UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
    }

    static Transport bluetooth(Context context, BluetoothDevice device) throws Exception {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // Before connecting, the adapter must exist and be enabled and the device must already be
        // bonded; each failure throws IOException with a user-facing message.
        if (adapter == null || !adapter.isEnabled()) throw new IOException("البلوتوث غير متاح أو مغلق");
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            throw new IOException("اقرن القطعة من إعدادات بلوتوث المسجل أولًا");
        }
        // From Android 12 cancelDiscovery needs BLUETOOTH_SCAN, so it is skipped there when that
        // permission is missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED) {
            adapter.cancelDiscovery();
        }
        // The secure socket is tried first; if it fails, an insecure one is tried, and if that
        // also fails the first error is attached as suppressed.
        try { return spp(device, false); }
        catch (IOException secure) {
            try { return spp(device, true); }
            catch (Exception insecure) { insecure.addSuppressed(secure); throw insecure; }
        }
    }

    private static Transport spp(BluetoothDevice device, boolean insecure) throws Exception {
        // Standard Serial Port Profile UUID.
        UUID id = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        BluetoothSocket socket = insecure
                ? device.createInsecureRfcommSocketToServiceRecord(id)
                : device.createRfcommSocketToServiceRecord(id);
        // connect() has no timeout of its own; closing the socket from a task after 9 seconds
        // makes a hung connect throw.
        ScheduledExecutorService deadline = Executors.newSingleThreadScheduledExecutor();
        ScheduledFuture<?> close = deadline.schedule(() -> {
            try { socket.close(); } catch (IOException ignored) {}
        }, 9, TimeUnit.SECONDS);
        try {
            socket.connect();
            return new Stream(socket.getInputStream(), socket.getOutputStream(), socket::close);
        } catch (Exception error) {
            socket.close();
            throw error;
        } finally {
            // Runs on every path, so the timer can never close a socket that has already been
            // returned.
            close.cancel(false);
            deadline.shutdownNow();
        }
    }

    static Transport usb(UsbManager usb, UsbDevice device, int protocol) {
        return new UsbElmTransport(usb, device, protocol);
    }

    static Transport wifi(String host, int port) throws Exception {
        Socket socket = new Socket();
        try {
            // Connect waits up to 5 seconds; the 1-second read timeout rarely applies, since
            // Stream reads only bytes already available.
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(1000);
            return new Stream(socket.getInputStream(), socket.getOutputStream(), socket::close);
        } catch (Exception error) {
            socket.close();
            throw error;
        }
    }

    /** Transport over a pair of byte streams; each exchange waits up to 15 seconds for a complete reply. */
    static final class Stream implements Transport {
        private final InputStream input;
        private final OutputStream output;
        private final Closeable resource;
        /**
         * Volatile so close on another thread stops a waiting exchange loop at its next check.
         */
        private volatile boolean closed;

        Stream(InputStream input, OutputStream output, Closeable resource) {
            this.input = input;
            this.output = output;
            this.resource = resource;
        }
        /**
         * Synchronized so one command cannot read another's reply; close is not synchronized, so
         * it can end an exchange in progress.
         */
        @Override public synchronized String exchange(String command) {
            try {
                if (closed) throw new IOException("انقطع اتصال القطعة");
                output.write((command + "\r").getBytes(StandardCharsets.US_ASCII));
                output.flush();
                PromptBuffer response = new PromptBuffer();
                byte[] bytes = new byte[1024];
                long deadline = SystemClock.elapsedRealtime() + 15000;
                while (!closed && SystemClock.elapsedRealtime() < deadline) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    // Polls available() and sleeps 10 ms instead of blocking in read, so closed,
                    // interrupts and the deadline are checked about every 10 ms; each read takes
                    // at most the ready count.
                    int ready = input.available();
                    if (ready <= 0) { Thread.sleep(10); continue; }
                    int count = input.read(bytes, 0, Math.min(ready, bytes.length));
                    if (count < 0) throw new EOFException();
                    // feed returns null until the buffered bytes form a complete reply.
                    String frame = response.feed(bytes, count);
                    if (frame != null) return frame;
                }
                throw closed ? new EOFException("انقطع اتصال القطعة")
                        : new SocketTimeoutException("انتهت مهلة رد القطعة؛ أعد الاتصال");
            } catch (Exception error) {
                // Every failure, including timeout and end of stream, is rethrown as
                // IllegalStateException keeping the message and cause.
                throw new IllegalStateException(error.getMessage(), error);
            }
        }
        @Override public void close() {
            // The flag is set before the resource closes, so an exchange loop that sees the stream
            // end also sees closed.
            closed = true;
            try { resource.close(); }
            catch (IOException ignored) {}
        }
    }
}
