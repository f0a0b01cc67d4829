package com.gardato.arnavisensorconfigurator.interfaces

/**
 * Marker for the values a sensor advertises in its manufacturer data, one class per sensor type.
 */
interface BleDeviceMiniData
