package com.gardato.arnavisensorconfigurator.data

import com.gardato.arnavisensorconfigurator.interfaces.BleDeviceMiniData

/**
 * Mini payload for HLS devices, carrying a single Double reading.
 */
data class HlsDeviceMiniData(val value: Double) : BleDeviceMiniData
