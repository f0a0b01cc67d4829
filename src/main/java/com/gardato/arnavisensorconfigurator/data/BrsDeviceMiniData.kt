/*
 * Wraps a single Boolean value as a BleDeviceMiniData payload.
 */
package com.gardato.arnavisensorconfigurator.data

import com.gardato.arnavisensorconfigurator.interfaces.BleDeviceMiniData

data class BrsDeviceMiniData(val value: Boolean) : BleDeviceMiniData
