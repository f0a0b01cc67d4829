/*
 * Turns a flow of shared sensor state into a flow of firmware UI state by collecting the upstream
 * through an HlsFirmwareStateMapCollector that wraps the downstream collector.
 */
package com.gardato.arnavisensorconfigurator.sharedModel

import com.gardato.arnavisensorconfigurator.compose.firmware.FirmwareUiState
import com.gardato.arnavisensorconfigurator.state.HlsSensorSharedState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HlsFirmwareStateMapFlow(private val upstream: Flow<HlsSensorSharedState>) : Flow<FirmwareUiState> {
    override suspend fun collect(collector: FlowCollector<FirmwareUiState>) {
        // The flow is cold: each collect call starts its own collection of the upstream flow.
        upstream.collect(HlsFirmwareStateMapCollector(collector))
    }
}
