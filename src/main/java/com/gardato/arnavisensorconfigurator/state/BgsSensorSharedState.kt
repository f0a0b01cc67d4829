/*
 * Holds one immutable snapshot of a BLE sensor's connection status, readings, settings, counters
 * and OTA progress; every field has a default, so a state exists before sensor data arrives, and
 * changes are made by copying.
 */
package com.gardato.arnavisensorconfigurator.state

import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState

/**
 * Several flags are nullable Booleans, so null can mean no outcome yet, apart from a true or false
 * result.
 */
data class BgsSensorSharedState (

    val connectionState: BleDeviceConnectionState = BleDeviceConnectionState.CONNECTING,
    val isRequestServices: Boolean = false,

    val sensorAddress: String = "00:00:00:00:00:00",
    val sensorSigValue: Int = 0,
    val sensorFwValue: Double = 0.0,
    val sensorBatValue: Double = 0.0,
    val sensorBatPercentValue: Int = 0,
    val sensorBatIcon: Int = 0,
    val sensorLatValue: Double = 0.0,
    val sensorLonValue: Double = 0.0,

    val isSettingsV2Supported: Boolean = false,

    val isSettingsUpdated: Boolean? = null,
    val isPasswordConfirmed: Boolean? = null,

    val advPowerValue: Int = 0,
    val advIntervalValue: Int = 0,
    val settingsLatValue: Double = 0.0,
    val settingsLonValue: Double = 0.0,

    val passwordConfirmedPopupStatus: Boolean? = null,

    val isCommandSent: Boolean? = null,

    val restartsCount: Int = 0,
    val connectionsCount: Int = 0,
    val authsCount: Int = 0,
    val workTime: Int = 0,
    val rawCounter: Int = 0,
    val errorValue: Int = 0,

    val isDataReceived: Boolean? = false,
    val isInfoReceived: Boolean? = false,
    val isSettingsReceived: Boolean? = false,

    override val ota: OtaState = OtaState()
): HasOtaState<BgsSensorSharedState> {
    /**
     * Returns a copy with only ota replaced, letting code typed against HasOtaState update OTA
     * progress without touching other fields.
     */
    override fun withOta(ota: OtaState): BgsSensorSharedState = copy(ota = ota)
}
