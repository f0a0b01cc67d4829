/*
 * Reacts to the result of a characteristic write by updating the shared UI state of
 * BasSharedViewModel. Results for the command, settings and password characteristics each set
 * their own flags. After any result that has a UUID, the connection's write status is cleared.
 */
package com.gardato.arnavisensorconfigurator.sharedModel

import com.gardato.arnavisensorconfigurator.data.BleDeviceCharacteristicWriteStatus
import com.gardato.arnavisensorconfigurator.service.SensorsCharacteristicsUuidService
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class WriteStatusFlowCollector(private val model: BasSharedViewModel) :
    FlowCollector<BleDeviceCharacteristicWriteStatus> {
    override suspend fun emit(status: BleDeviceCharacteristicWriteStatus) {
        // A status with no UUID changes nothing, and the write status is not cleared in that case.
        if (status.uuid != null) {
            when (status.uuid) {
                SensorsCharacteristicsUuidService.BAS_COMNMAND.uuid -> {
                    // Only an explicit true clears the settings data; false or null leaves it as
                    // it is.
                    if (status.status == true) {
                        model.clearSettingsData()
                    }
                    // isSettingsReceived is reset whether or not the write worked, so the settings
                    // count as received again only once BasDataFlowCollector parses a settings
                    // value whose hash differs.
                    model._sharedUiState.update { currentState ->
                        currentState.copy(
                            isCommandSent = status.status,
                            isSettingsReceived = false
                        )
                    }
                }

                SensorsCharacteristicsUuidService.BAS_SETTINGS.uuid -> {
                    if (status.status == true) {
                        model.clearSettingsData()
                    }
                    model._sharedUiState.update { currentState ->
                        currentState.copy(
                            isSettingsUpdated = status.status,
                            isSettingsReceived = false
                        )
                    }
                }

                SensorsCharacteristicsUuidService.BAS_PASSWORD.uuid -> {
                    // One password write result sets both the confirmed flag and the popup status.
                    model._sharedUiState.update { currentState ->
                        currentState.copy(
                            isPasswordConfirmed = status.status,
                            passwordConfirmedPopupStatus = status.status
                        )
                    }
                }
            }

            // This runs for every UUID, including ones that no branch above matches.
            model.bleDeviceConnection?.clearCharacteristicWriteStatus()
        }
    }
}
