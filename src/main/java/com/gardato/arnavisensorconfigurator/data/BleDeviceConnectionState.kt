package com.gardato.arnavisensorconfigurator.data

/**
 * Connection and sensor status shown by the sensor screens.
 */
enum class BleDeviceConnectionState {
    NONE,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    CONNECTION_ERROR,
    CONNECTION_LOST,
    DEVICE_ERROR,
    INVALID_DEVICE,
    CANCELLED_BY_USER,
    TIME_OUT,
    SERVICE_IS_BLOCKED,
    ERROR,
    STORE_MODE,
    STABILIZATION,
    NEED_STABILIZATION,
    CANDIDATES
}
