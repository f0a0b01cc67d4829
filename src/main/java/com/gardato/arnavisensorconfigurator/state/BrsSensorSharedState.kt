/*
 * Holds one snapshot of a BRS sensor's connection, readings, settings flags, counters and OTA
 * progress, with the OTA part replaced through HasOtaState.
 */
package com.gardato.arnavisensorconfigurator.state

import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState

/**
 * The nullable Booleans start as null, a third state beside true and false; the three received
 * flags are var, so they can change without a copy.
 */
data class BrsSensorSharedState(
    val connectionState: BleDeviceConnectionState = BleDeviceConnectionState.CONNECTING,
    val isRequestServices: Boolean = false,

    val sensorAddress: String = "00:00:00:00:00:00",
    val sensorSigValue: Int = 0,
    val sensorFwValue: Double = 0.0,
    val sensorBatValue: Double = 0.0,

    val relayState: Boolean? = null,
    val protocolValue: Int = 0,
    val isSettingsUpdated: Boolean? = null,
    val isPasswordConfirmed: Boolean? = null,
    val passwordConfirmedPopupStatus: Boolean? = null,

    val isCommandSent: Boolean? = null,
    val authsCount: Int = 0,
    val connectionsCount: Int = 0,
    val restartsCount: Int = 0,
    val workTime: Int = 0,

    var isDataReceived: Boolean? = false,
    var isInfoReceived: Boolean? = false,
    var isSettingsReceived: Boolean? = false,
    override val ota: OtaState = OtaState()
): HasOtaState<BrsSensorSharedState> {
    /**
     * Replaces only ota, because copy keeps every other field unchanged.
     */
    override fun withOta(ota: OtaState): BrsSensorSharedState = copy(ota = ota)
}
