/*
 * Serializable pairing of a MAC address string with an integer device id.
 */
package com.gardato.arnavisensorconfigurator.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceIdByMac(
    val mac: String,
    val id: Int
)
