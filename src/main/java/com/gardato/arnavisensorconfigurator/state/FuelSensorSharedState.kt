/*
 * Read-only contract for state shared by fuel sensor screens: sensor address, firmware, readings
 * and counters, connection state and flags for pending operations.
 */
package com.gardato.arnavisensorconfigurator.state

import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState

interface FuelSensorSharedState {
    val sensorAddress: String
    val sensorFwValue: Double
    val workTime: Int
    val fuelValue: Int
    val periodsValue: Int
    val errorValue: Int
    val counterValue: Int
    val restartsCount: Int
    val authsCount: Int
    val connectionsCount: Int
    /**
     * Nullable Booleans here and below can hold null as well as true or false.
     */
    val passwordConfirmedPopupStatus: Boolean?
    val connectionState: BleDeviceConnectionState
    val isStabilizationNeed: Boolean
    val isRequestServices: Boolean
    val isPasswordConfirmed: Boolean?
    val isSettingsUpdated: Boolean?
    val isCommandSent: Boolean?
    val isInfoReceived: Boolean?
}
