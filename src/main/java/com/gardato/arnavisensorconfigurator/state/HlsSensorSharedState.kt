/*
 * Holds one sensor's connection status, identity, live readings, settings, counters and OTA
 * progress as one immutable value. Updates never change an instance; each produces a new one
 * through the data class copy, so a holder must swap in the returned object. Several flags are
 * nullable Booleans whose default null stays distinct from true and false.
 */
package com.gardato.arnavisensorconfigurator.state

import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.enums.SensorCommands

/**
 * Every property has a default, so HlsSensorSharedState() starts at CONNECTING with numbers at
 * zero except maxLevelValue at 4095, and command, settings and password outcomes at null.
 */
data class HlsSensorSharedState(
    override val connectionState: BleDeviceConnectionState = BleDeviceConnectionState.CONNECTING,
    override val isRequestServices: Boolean = false,
    override val sensorAddress: String = "00:00:00:00:00:00",
    val sensorSigValue: Int = 0,
    override val sensorFwValue: Double = 0.0,
    val sensorHwValue: Int = 0,
    val sensorBatValue: Double = 0.0,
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
    val netAddressValue: Int = 0,
    val rs485ModeValue: Int = 0,
    val freqModeValue: Int = 0,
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
    override val ota: OtaState = OtaState()
) : HasOtaState<HlsSensorSharedState>, FuelSensorSharedState {
    // Returns a copy in which only ota is replaced and every other field is kept. This lets code
    // typed against HasOtaState update OTA progress without knowing the sensor fields.
    override fun withOta(ota: OtaState): HlsSensorSharedState = copy(ota = ota)
}
