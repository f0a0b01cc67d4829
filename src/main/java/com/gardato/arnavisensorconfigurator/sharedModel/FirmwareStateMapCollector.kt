/*
 * Lets a collector of firmware screen state receive shared sensor state. Each shared value is
 * flattened into one FirmwareUiState, with the OTA fields read from its nested ota object. The
 * mapped value is passed straight on. No state is kept between values, so each incoming value
 * leads to exactly one downstream emit.
 */
package com.gardato.arnavisensorconfigurator.sharedModel

import com.gardato.arnavisensorconfigurator.compose.firmware.FirmwareUiState
import com.gardato.arnavisensorconfigurator.state.BlsSensorSharedState

import kotlinx.coroutines.flow.FlowCollector

class FirmwareStateMapCollector(
    private val collector: FlowCollector<FirmwareUiState>
) : FlowCollector<BlsSensorSharedState> {
    /**
     * Suspends until the downstream collector has handled the mapped value, so a slow screen also
     * slows the source.
     */
    override suspend fun emit(value: BlsSensorSharedState) {
        collector.emit(
            FirmwareUiState(
                connectionState = value.connectionState,
                isRequestServices = value.isRequestServices,
                sensorAddress = value.sensorAddress,
                sensorFwValue = value.sensorFwValue,
                isOTAFirmwareLoading = value.ota.isOTAFirmwareLoading,
                OTAChipType = value.ota.OTAChipType,
                OTAImageType = value.ota.OTAImageType,
                OTACurrentCommand = value.ota.OTACurrentCommand,
                OTAFirmwareLoadingProgress = value.ota.OTAFirmwareLoadingProgress,
                OTAErrorMessage = value.ota.OTAErrorMessage,
                isCommandSent = value.isCommandSent,
            )
        )
    }
}
