/*
 * Holds one sensor's connection status, device info, fuel and temperature readings, settings,
 * counters and OTA progress as one immutable value. Every property has a default, so a no-argument
 * instance is a valid starting state, and changes are made by copying with new values. It fills
 * both the FuelSensorSharedState and the HasOtaState contracts, so code written against either
 * interface can read or update it.
 */
package com.gardato.arnavisensorconfigurator.state

import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.enums.SensorCommands

/**
 * The nullable Boolean flags default to null, which stays distinct from false. Code can therefore
 * tell a flag that was never set from one explicitly set to false, while the received flags start
 * at false.
 */
data class BlsSensorSharedState(
    override val connectionState: BleDeviceConnectionState = BleDeviceConnectionState.CONNECTING,
    override val isRequestServices: Boolean = false,
    override val sensorAddress: String = "00:00:00:00:00:00",
    val sensorSigValue: Int = 0,
    override val sensorFwValue: Double = 0.0,
    val sensorHwValue: Int = 0,
    val sensorBatValue: Double = 0.0,
    val sensorBatPercentValue: Int = 0,
    val sensorBatIcon: Int = 0,
    val sensorWireState: Boolean = false,

    override val fuelValue: Int = 0,
    val fuelPercentValue: Int = 0,
    val fuelValueHeight: Double = 0.0,
    val termValue: Double = 0.0,
    val termIcon: Int = 0,
    val isSettingsV2Supported: Boolean = false,
    val advPowerValue: Int = 0,
    val advIntervalValue: Int = 0,
    val protocolValue: Int = 0,
    val minCounterValue: Int = 0,
    val maxCounterValue: Int = 0,
    val maxLevelValue: Int = 4095,
    val minLevelValue: Int = 0,
    val levelFilterValue: Int = 0,
    override val periodsValue: Int = 0,
    override val isStabilizationNeed: Boolean = false,
    val isCalibrationNeed: Boolean = false,

    override val isCommandSent: Boolean? = null,
    override val isSettingsUpdated: Boolean? = null,

    val counterValidationError: Boolean? = null,
    override val isPasswordConfirmed: Boolean? = null,
    override val passwordConfirmedPopupStatus: Boolean? = null,
    override val authsCount: Int = 0,
    override val connectionsCount: Int = 0,
    override val restartsCount: Int = 0,
    override val counterValue: Int = 0,
    override val errorValue: Int = 0,
    override val workTime: Int = 0,
    val lastUsedCommand: SensorCommands? = null,
    val lastData: Int? = null,
    val isDataReceived: Boolean? = false,
    override val isInfoReceived: Boolean? = false,
    val isSettingsReceived: Boolean? = false,
    val isSettingsV2Received: Boolean? = false,
    override val ota: OtaState = OtaState(),
) : HasOtaState<BlsSensorSharedState>, FuelSensorSharedState {
    // Returns a copy where only the OTA state is replaced and every other field is kept. This lets
    // generic code working through HasOtaState update OTA progress without knowing this concrete
    // type.
    override fun withOta(ota: OtaState): BlsSensorSharedState = copy(ota = ota)
}
