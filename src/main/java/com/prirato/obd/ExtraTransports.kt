package com.prirato.obd

import java.util.UUID

/** Known BLE UART profiles of OBD adapters: service, TX and RX characteristic UUIDs. */
val knownBleProfiles = listOf(
    BleProfileSpec("FFE0 UART (Vgate / Viecar / ELM BLE)", UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")),
    BleProfileSpec("FFF0 UART (Veepeak / Konnwei BLE)", UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")),
    BleProfileSpec("Nordic UART (OBDLink / BLE UART)", UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"), UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")),
    BleProfileSpec("18F0 UART (iCar Pro / Carista / IOS-Vlink)", UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002af0-0000-1000-8000-00805f9b34fb")),
    BleProfileSpec("E7810A71 (ELM BLE Bridge)", UUID.fromString("e7810a71-73ae-499d-8c15-faa9aef0c3f2"), UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f"), UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f"))
)
