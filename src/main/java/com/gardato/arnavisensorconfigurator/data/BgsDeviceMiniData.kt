package com.gardato.arnavisensorconfigurator.data

import com.gardato.arnavisensorconfigurator.interfaces.BleDeviceMiniData

/**
 * Mini payload for BGS devices, carrying the advertised coordinates.
 */
data class BgsDeviceMiniData(val lat: Double, val lng: Double) : BleDeviceMiniData
