/*
 * Turns the results of characteristic writes into updates of the view model's shared UI state. The
 * result's uuid picks the password, settings or command branch. Any other uuid matches no branch
 * and leaves the state unchanged. After a successful settings or command write, the cached data of
 * both settings characteristics is dropped, and both received flags are reset.
 */
package com.gardato.arnavisensorconfigurator.sharedModel

import com.gardato.arnavisensorconfigurator.data.BleDeviceCharacteristicWriteStatus
import com.gardato.arnavisensorconfigurator.service.SensorsCharacteristicsUuidService

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class BlsStatusCollector(
    private val model: BlsSharedViewModel
) : FlowCollector<BleDeviceCharacteristicWriteStatus> {

    override suspend fun emit(data: BleDeviceCharacteristicWriteStatus) {
        // A null uuid returns at once, so the connection's write status is not cleared in that
        // case.
        val characteristicUuid = data.uuid?: return

        when (characteristicUuid) {
            SensorsCharacteristicsUuidService.BLS_PASSWORD.uuid -> {
                // The popup flag takes the same value as the confirmed flag, so it is set from the
                // write result whether that result is true or false.
                model._sharedUiState.update {
                    it.copy(
                        isPasswordConfirmed = data.status,
                        passwordConfirmedPopupStatus = data.status
                    )
                }
            }
            SensorsCharacteristicsUuidService.BLS_SETTINGS.uuid -> {
                // Only an explicit true drops the cached settings; false or null keeps them, but
                // the received flags below are reset in every case.
                if (data.status == true) {
                    model.bleDeviceConnection?.removeCharacteristicData(SensorsCharacteristicsUuidService.BLS_SETTINGS.uuid)
                    model.bleDeviceConnection?.removeCharacteristicData(SensorsCharacteristicsUuidService.BLS_SETTINGS_V2.uuid)
                }

                model._sharedUiState.update {
                    it.copy(
                        isSettingsUpdated = data.status,
                        isSettingsReceived = false,
                        isSettingsV2Received = false
                    )
                }
            }
            // This branch works like the settings branch, but stores the result in isCommandSent.
            SensorsCharacteristicsUuidService.BLS_COMNMAND.uuid -> {
                if (data.status == true) {
                    model.bleDeviceConnection?.removeCharacteristicData(SensorsCharacteristicsUuidService.BLS_SETTINGS.uuid)
                    model.bleDeviceConnection?.removeCharacteristicData(SensorsCharacteristicsUuidService.BLS_SETTINGS_V2.uuid)
                }

                model._sharedUiState.update {
                    it.copy(
                        isCommandSent = data.status,
                        isSettingsReceived = false,
                        isSettingsV2Received = false
                    )
                }
            }
        }

        // Runs for every result that has a uuid, whether or not a branch matched.
        model.bleDeviceConnection?.clearCharacteristicWriteStatus()
    }
}
