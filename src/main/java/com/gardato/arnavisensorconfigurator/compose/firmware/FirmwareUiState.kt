/*
 * Immutable snapshot of the firmware screen: BLE connection, sensor address and firmware version,
 * and OTA update state and progress. The defaults describe a device still connecting, with no
 * update running and the OTA command at STOP.
 */
package com.gardato.arnavisensorconfigurator.compose.firmware

import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.enums.OTACommand

data class FirmwareUiState(
    val connectionState: BleDeviceConnectionState = BleDeviceConnectionState.CONNECTING,
    val isRequestServices: Boolean = false,
    val sensorAddress: String = "00:00:00:00:00:00",
    val sensorFwValue: Double = 0.0,
    val isOTAFirmwareLoading: Boolean = false,
    val OTAChipType: String = "",
    val OTAImageType: String = "",
    val OTACurrentCommand: OTACommand = OTACommand.STOP,
    val OTAFirmwareLoadingProgress: String = "0",
    val OTAErrorMessage: String? = null,
    val isCommandSent: Boolean? = null,
)
