/*
 * Groups the seven UUIDs one sensor model uses; settingsV2 alone is nullable, for models lacking
 * it.
 */
package com.gardato.arnavisensorconfigurator.service

import android.os.ParcelUuid

data class SensorCharacteristics(
    val service: ParcelUuid,
    val data: ParcelUuid,
    val info: ParcelUuid,
    val password: ParcelUuid,
    val settings: ParcelUuid,
    val settingsV2: ParcelUuid?,
    val command: ParcelUuid
)
