/*
 * Shows a flow of shared sensor state as a flow of firmware screen state. Nothing runs until
 * collect is called. Each collection collects the source once through a new mapping collector.
 */
package com.gardato.arnavisensorconfigurator.sharedModel

import com.gardato.arnavisensorconfigurator.compose.firmware.FirmwareUiState
import com.gardato.arnavisensorconfigurator.state.BlsSensorSharedState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FirmwareStateMapFlow(
    private val source: Flow<BlsSensorSharedState>
) : Flow<FirmwareUiState> {
    override suspend fun collect(collector: FlowCollector<FirmwareUiState>) {
        source.collect(FirmwareStateMapCollector(collector))
    }
}
