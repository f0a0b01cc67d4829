package com.gardato.arnavisensorconfigurator.sharedModel

import com.gardato.arnavisensorconfigurator.compose.firmware.FirmwareUiState
import com.gardato.arnavisensorconfigurator.state.HlsSensorSharedState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Converts each shared sensor state into a FirmwareUiState for the downstream collector.
 */
class SpecialMapCollector<T>(
    private val collector: FlowCollector<FirmwareUiState>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Unchecked cast: any other value type throws ClassCastException and ends the collection.
        val sharedState = value as HlsSensorSharedState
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
