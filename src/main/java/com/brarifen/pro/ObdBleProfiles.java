/*
 * Finds the TX and RX characteristics of a BLE OBD adapter: first under the UUIDs the caller asks
 * for, then under each known UART profile, so adapters that use another profile still connect.
 */
package com.brarifen.pro;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.prirato.obd.BleProfileSpec;
import com.prirato.obd.ExtraTransportsKt;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class ObdBleProfiles {
    private ObdBleProfiles() {}

    /** Returns [TX, RX] of the first profile the adapter offers, or null when none matches. */
    public static List<BluetoothGattCharacteristic> resolve(BluetoothGatt gatt, UUID service, UUID tx, UUID rx) {
        List<BluetoothGattCharacteristic> asked = find(gatt, service, tx, rx);
        if (asked != null) return asked;
        for (BleProfileSpec profile : ExtraTransportsKt.getKnownBleProfiles()) {
            List<BluetoothGattCharacteristic> found = find(gatt, profile.getService(), profile.getTx(), profile.getRx());
            if (found != null) return found;
        }
        return null;
    }

    private static List<BluetoothGattCharacteristic> find(BluetoothGatt gatt, UUID service, UUID tx, UUID rx) {
        BluetoothGattService uart = gatt.getService(service);
        if (uart == null) return null;
        BluetoothGattCharacteristic writer = uart.getCharacteristic(tx), reader = uart.getCharacteristic(rx);
        return writer == null || reader == null ? null : Arrays.asList(writer, reader);
    }
}
