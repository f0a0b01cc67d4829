/*
 * Lists the six device kinds stored in BleDevice.type.
 */
package com.gardato.arnavisensorconfigurator.data

enum class BleDeviceType { BLS, BRS, BTS, BAS, BGS, HLS }
