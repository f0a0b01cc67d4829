/*
 * Immutable OTA firmware update state whose defaults mean idle: not loading, progress "0", command
 * STOP, no error; change it with copy().
 */
package com.gardato.arnavisensorconfigurator.state

import com.gardato.arnavisensorconfigurator.enums.OTACommand

data class OtaState(
    val isOTAFirmwareMode: Boolean = false,
    val isOTAFirmwareLoading: Boolean = false,
    val OTAFirmwareLoadingProgress : String = "0",
    val OTAChipType: String = "",
    val OTAImageType: String = "",
    val OTACurrentCommand: OTACommand = OTACommand.STOP,
    val OTAErrorMessage : String? = null
)
