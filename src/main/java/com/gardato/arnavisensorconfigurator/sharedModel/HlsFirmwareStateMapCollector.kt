/*
 * Adapts HLS shared sensor state for the firmware screen: HlsFirmwareStateMapFlow wraps its
 * downstream collector in a fresh instance on each collect call, and every upstream value is
 * copied field by field into a FirmwareUiState and passed straight on.
 */
package com.gardato.arnavisensorconfigurator.sharedModel

import com.gardato.arnavisensorconfigurator.compose.firmware.FirmwareUiState
import com.gardato.arnavisensorconfigurator.state.HlsSensorSharedState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Converts each shared sensor state into a FirmwareUiState for the downstream collector.
 */
class HlsFirmwareStateMapCollector(
    private val collector: FlowCollector<FirmwareUiState>
) : FlowCollector<HlsSensorSharedState> {
    /**
     * Suspends until the downstream emit returns, so a slow consumer holds back the upstream
     * emission.
     */
    override suspend fun emit(sharedState: HlsSensorSharedState) {
        // OTA fields come from the nested ota part of the shared state; connection, services,
        // address, firmware value and command flag come from its top level.
        val firmwareState = FirmwareUiState(
            connectionState = sharedState.connectionState,
            isRequestServices = sharedState.isRequestServices,
            sensorAddress = sharedState.sensorAddress,
            sensorFwValue = sharedState.sensorFwValue,
            isOTAFirmwareLoading = sharedState.ota.isOTAFirmwareLoading,
            OTAChipType = sharedState.ota.OTAChipType,
            OTAImageType = sharedState.ota.OTAImageType,
            OTACurrentCommand = sharedState.ota.OTACurrentCommand,
            OTAFirmwareLoadingProgress = sharedState.ota.OTAFirmwareLoadingProgress,
            OTAErrorMessage = sharedState.ota.OTAErrorMessage,
            isCommandSent = sharedState.isCommandSent
        )
        // One emission per upstream value; repeats are not filtered.
        collector.emit(firmwareState)
    }
}
