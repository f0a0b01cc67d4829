/*
 * Bundles one scanned device's name, address, signal strength, type, raw ScanResult and
 * advertising bytes, plus a BleDeviceMiniData payload that may be null.
 */
package com.gardato.arnavisensorconfigurator.data

import android.bluetooth.le.ScanResult

import com.gardato.arnavisensorconfigurator.interfaces.BleDeviceMiniData

data class BleDevice(
    val name: String,
    val address: String,
    val rssi: Int,
    val type: BleDeviceType,
    val isMini: Boolean,
    val fw: Double,
    val bat: Double,
    val scanResult: ScanResult,
    val advertiseData: ByteArray,
    val data: BleDeviceMiniData?,
)
