package com.gardato.arnavisensorconfigurator.enums

/**
 * Data protocol of a sensor: open or closed.
 */
enum class DeviceDataMode { OPEN, CLOSED }
