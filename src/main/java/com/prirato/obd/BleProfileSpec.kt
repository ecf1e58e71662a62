/*
 * Names one BLE UART profile by its service, TX and RX characteristic UUIDs.
 */
package com.prirato.obd

import java.util.UUID

data class BleProfileSpec(val name: String, val service: UUID, val tx: UUID, val rx: UUID)
