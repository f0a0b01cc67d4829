/*
 * Wraps a single Double value as a BleDeviceMiniData payload, shaped like BlsDeviceMiniData.
 */
package com.gardato.arnavisensorconfigurator.data

import com.gardato.arnavisensorconfigurator.interfaces.BleDeviceMiniData

data class BtsDeviceMiniData(val value: Double) : BleDeviceMiniData
