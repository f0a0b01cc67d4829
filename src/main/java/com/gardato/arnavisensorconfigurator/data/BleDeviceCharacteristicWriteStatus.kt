/*
 * Pairs a characteristic UUID with a write outcome; both default to null.
 */
package com.gardato.arnavisensorconfigurator.data

import java.util.UUID

data class BleDeviceCharacteristicWriteStatus(
    val uuid: UUID? = null,
    val status: Boolean? = null
)
