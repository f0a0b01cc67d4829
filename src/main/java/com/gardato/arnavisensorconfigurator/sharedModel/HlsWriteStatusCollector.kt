/*
 * Reacts to BLE characteristic write results by updating the view model's shared UI state,
 * choosing the update by the written characteristic's uuid. A password write sets both the
 * confirmation flag and the popup status. Settings and command writes record their result and
 * reset the received flags for both settings versions, and on success they also drop the
 * connection's cached data for those settings. Once a status with a non-null uuid is handled, the
 * connection's write status is cleared.
 */
package com.gardato.arnavisensorconfigurator.sharedModel

import com.gardato.arnavisensorconfigurator.data.BleDeviceCharacteristicWriteStatus
import com.gardato.arnavisensorconfigurator.service.SensorsCharacteristicsUuidService

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class HlsWriteStatusCollector(private val viewModel: HlsSharedViewModel) : FlowCollector<BleDeviceCharacteristicWriteStatus> {
    override suspend fun emit(data: BleDeviceCharacteristicWriteStatus) {
        // A status with a null uuid is ignored, and the write status is then left uncleared.
        if (data.uuid != null) {
            // Because update is used, this is a MutableStateFlow, and each update applies its copy
            // atomically, retrying if another writer changed the value in between.
            val state = viewModel._sharedUiState
            when (data.uuid) {
                SensorsCharacteristicsUuidService.HLS_PASSWORD.uuid -> {
                    state.update {
                        it.copy(
                            isPasswordConfirmed = data.status,
                            passwordConfirmedPopupStatus = data.status
                        )
                    }
                }

                SensorsCharacteristicsUuidService.HLS_SETTINGS.uuid -> {
                    // Comparing with true means that a null status, like false, keeps the cached
                    // settings data.
                    if (true == data.status) {
                        // Both settings versions are removed, and the safe call makes this a no-op
                        // when there is no connection.
                        viewModel.bleDeviceConnection?.removeCharacteristicData(
                            SensorsCharacteristicsUuidService.HLS_SETTINGS.uuid
                        )
                        viewModel.bleDeviceConnection?.removeCharacteristicData(
                            SensorsCharacteristicsUuidService.HLS_SETTINGS_V2.uuid
                        )
                    }
                    // The received flags of both settings versions are reset whether the write succeeded or not.
                    state.update {
                        it.copy(
                            isSettingsUpdated = data.status,
                            isSettingsReceived = false,
                            isSettingsV2Received = false
                        )
                    }
                }

                // Handled like a settings write, except that the result is stored in
                // isCommandSent.
                SensorsCharacteristicsUuidService.HLS_COMNMAND.uuid -> {
                    if (true == data.status) {
                        viewModel.bleDeviceConnection?.removeCharacteristicData(
                            SensorsCharacteristicsUuidService.HLS_SETTINGS.uuid
                        )
                        viewModel.bleDeviceConnection?.removeCharacteristicData(
                            SensorsCharacteristicsUuidService.HLS_SETTINGS_V2.uuid
                        )
                    }
                    state.update {
                        it.copy(
                            isCommandSent = data.status,
                            isSettingsReceived = false,
                            isSettingsV2Received = false
                        )
                    }
                }
            }
            // This also runs for uuids that match no branch, so their status is discarded without
            // changing the UI state.
            viewModel.bleDeviceConnection?.clearCharacteristicWriteStatus()
        }
    }
}
