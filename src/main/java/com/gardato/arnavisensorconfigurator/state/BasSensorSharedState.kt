/*
 * Holds one immutable snapshot of a BLE sensor's connection status, readings, settings, counters
 * and screen flags, together with its OTA state. Changes are made by copying with new values, and
 * the HasOtaState interface lets shared OTA code update the ota part without knowing the other
 * fields.
 */
package com.gardato.arnavisensorconfigurator.state

import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState

/**
 * Every field has a default, so an empty constructor gives the starting state. The nullable
 * Booleans separate "no result yet" (null) from an actual true or false.
 */
data class BasSensorSharedState(
    val connectionState: BleDeviceConnectionState = BleDeviceConnectionState.CONNECTING,
    val isRequestServices: Boolean = false,
    val sensorAddress: String = "00:00:00:00:00:00",
    val sensorSigValue: Int = 0,
    val sensorFwValue: Double = 0.0,
    val sensorBatValue: Double = 0.0,
    val sensorBatPercentValue: Int = 0,
    val sensorBatIcon: Int = 0,
    val stateValue: Int = 0,
    val angleValue: Int = 0,
    val revoValue: Int = 0,
    val tempValue: Double = 0.0,
    val upThrValue: Int = 0,
    val downThrValue: Int = 0,
    val rpmMaxValue: Int = 0,
    val delayOnValue: Int = 0,
    val delayOffValue: Int = 0,
    val filteringValue: Int = 0,
    val detectionModeValue: Int = -1,
    val protocolValue: Int = 0,
    val advPowerValue: Int = 0,
    val advIntervalValue: Int = 0,
    val advProtocolValue: Int = 0,
    val isSettingsV2Supported: Boolean = false,
    val isSettingsUpdated: Boolean? = null,
    val isPasswordConfirmed: Boolean? = null,
    val passwordConfirmedPopupStatus: Boolean? = null,
    val isCommandSent: Boolean? = null,
    val restartsCount: Int = 0,
    val connectionsCount: Int = 0,
    val authsCount: Int = 0,
    val rawCounter: Int = 0,
    val useCounter: Int = 0,
    val workTime: Int = 0,
    val errorValue: Int = 0,
    val isDataReceived: Boolean? = false,
    val isInfoReceived: Boolean? = false,
    val isSettingsReceived: Boolean? = false,
    val isShowManualSensor: Boolean = false,
    val isManualSensorShowed: Boolean = true,
    val isReverseManualMode: Boolean = false,
    override val ota: OtaState = OtaState(),
) : HasOtaState<BasSensorSharedState> {
    // Returns a copy with only ota replaced, typed as BasSensorSharedState so callers need no
    // cast.
    override fun withOta(ota: OtaState): BasSensorSharedState = copy(ota = ota)
}
