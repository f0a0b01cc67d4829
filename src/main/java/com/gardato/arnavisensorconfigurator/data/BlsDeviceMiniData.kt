/*
 * Wraps a single Double value as a BleDeviceMiniData payload.
 */
package com.gardato.arnavisensorconfigurator.data

import com.gardato.arnavisensorconfigurator.interfaces.BleDeviceMiniData

data class BlsDeviceMiniData(val value: Double) : BleDeviceMiniData
