/*
 * Holds one immutable snapshot of a BTS sensor's connection status, readings, advertising and
 * iBeacon settings, counters and request flags, with defaults that stand until values arrive. It
 * implements HasOtaState so that code written against that interface can swap in a new OtaState
 * and get back this concrete type.
 */
package com.gardato.arnavisensorconfigurator.state

import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState

/**
 * Several Boolean fields are nullable, so each can be null besides true or false; most start as
 * null, while the three received flags start as false.
 */
data class BtsSensorSharedState(
    val connectionState: BleDeviceConnectionState = BleDeviceConnectionState.CONNECTING,
    val isRequestServices: Boolean = false,

    val sensorAddress: String = "00:00:00:00:00:00",
    val sensorSigValue: Int = 0,
    val sensorFwValue: Double = 0.0,
    val sensorBatValue: Double = 0.0,
    val sensorBatPercentValue: Int = 0,
    val sensorBatIcon: Int = 0,
    val sensorWireState: Boolean = false,
    val wireValue: Int = 0,
    val magneValue: Int = 0,
    val termValue: Double = 0.0,
    val termType: Int = 0,
    val termIcon: Int = 0,
    val termIndicatorHeight: Double = 260.0,
    val protocolValue: Int = 0,
    val advPowerValue: Int = 0,
    val advIntervalValue: Int = 0,
    val advProtocolValue: Int = 0,
    val iBeaconMajorGroup: Int = 1,
    val iBeaconMinorGroup: Int = 1,
    val iBeaconUuid: String = "00000000000000000000000000000000",

    val isSettingsV2Supported: Boolean = false,
    val isSettingsUpdated: Boolean? = null,
    val isPasswordConfirmed: Boolean? = null,
    val passwordConfirmedPopupStatus: Boolean? = null,
    val isCommandSent: Boolean? = null,
    val authsCount: Int = 0,
    val connectionsCount: Int = 0,
    val restartsCount: Int = 0,
    val counterValue: Int = 0,
    val errorValue: Int = 0,
    val workTime: Int = 0,
    val isDataReceived: Boolean? = false,
    val isInfoReceived: Boolean? = false,
    val isSettingsReceived: Boolean? = false,
    override val ota: OtaState = OtaState(),
) : HasOtaState<BtsSensorSharedState> {
    // copy builds a new instance with only ota replaced, so every other field carries over and the
    // original object stays unchanged.
    override fun withOta(ota: OtaState): BtsSensorSharedState = copy(ota = ota)
}
