package com.gardato.arnavisensorconfigurator.data

import android.bluetooth.BluetoothDevice

/**
 * The sensor chosen to connect to, with the advertisement it was found by (empty when it came
 * from a QR code).
 */
data class BleDeviceData(
    val device: BluetoothDevice,
    val advertiseData: ByteArray
)
