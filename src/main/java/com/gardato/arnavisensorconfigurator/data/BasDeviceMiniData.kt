/*
 * Holds a single integer mode as a BleDeviceMiniData payload.
 */
package com.gardato.arnavisensorconfigurator.data

import com.gardato.arnavisensorconfigurator.interfaces.BleDeviceMiniData

data class BasDeviceMiniData(val mode: Int) : BleDeviceMiniData
