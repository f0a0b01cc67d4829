/*
 * Applies each emitted map of BLE characteristic payloads, keyed by UUID, to the shared UI state
 * of a BlsSharedViewModel. For each known UUID in the map, the payload is parsed with
 * BlsSensorParser or view model helpers and copied into _sharedUiState. A per-key hash field on
 * the view model decides whether a payload is applied. After all keys are processed, the sensor
 * status is recomputed from the merged state. Once info, settings and data have all been received,
 * one analytics report is sent, and everything the collector remembers lives on the view model.
 */
package com.gardato.arnavisensorconfigurator.sharedModel

import com.gardato.arnavisensorconfigurator.data.StatisticBlsData
import com.gardato.arnavisensorconfigurator.parser.BlsSensorParser
import com.gardato.arnavisensorconfigurator.service.AnalyticsDataService
import com.gardato.arnavisensorconfigurator.service.SensorsCharacteristicsUuidService.BLS_DATA
import com.gardato.arnavisensorconfigurator.service.SensorsCharacteristicsUuidService.BLS_INFO
import com.gardato.arnavisensorconfigurator.service.SensorsCharacteristicsUuidService.BLS_SETTINGS
import com.gardato.arnavisensorconfigurator.service.SensorsCharacteristicsUuidService.BLS_SETTINGS_V2
import com.gardato.arnavisensorconfigurator.service.SensorsCharacteristicsUuidService.OTA_CHARACTERISTIC
import com.gardato.arnavisensorconfigurator.service.SensorsCharacteristicsUuidService.SENSOR_BATTERY_INFORMATION_SERVICE
import com.gardato.arnavisensorconfigurator.service.SensorsCharacteristicsUuidService.SENSOR_FIRMWARE_REVISION
import com.gardato.arnavisensorconfigurator.service.SensorsCharacteristicsUuidService.SENSOR_HARDWARE_REVISION
import com.gardato.arnavisensorconfigurator.service.UtilsService.getBatIconByValue
import com.gardato.arnavisensorconfigurator.service.UtilsService.getBatPercentByValue
import com.gardato.arnavisensorconfigurator.service.UtilsService.getTermIconByValue
import com.gardato.arnavisensorconfigurator.service.UtilsService.mapValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.UUID

internal class BlsDataCollector(
    private val viewModel: BlsSharedViewModel
) : FlowCollector<Map<UUID, ByteArray>> {

    /**
     * Keys missing from the map leave their state untouched. Keys are handled in a fixed order, so
     * later blocks read what earlier blocks wrote in the same call.
     */
    override suspend fun emit(bleServiceData: Map<UUID, ByteArray>) {
        // OTA payloads are passed on every time with no hash check, so identical responses each
        // reach handleOtaResponse.
        bleServiceData[OTA_CHARACTERISTIC.uuid]?.let { bytes ->
            viewModel.handleOtaResponse(bytes)
        }

        bleServiceData[SENSOR_HARDWARE_REVISION.uuid]?.also { bytes ->
            if(viewModel.sensorHardwareRevisionHash != bytes.hashCode()) {
                // The hash is stored before the state update, so a later payload with the same
                // hash is skipped.
                viewModel.sensorHardwareRevisionHash = bytes.hashCode()
                viewModel._sharedUiState.update { currentData ->
                    currentData.copy(sensorHwValue = BlsSensorParser.getHw(bytes))
                }
            }
        }

        bleServiceData[SENSOR_FIRMWARE_REVISION.uuid]?.also { bytes ->
            if(viewModel.sensorFirmwareRevisionHash != bytes.hashCode()) {
                viewModel.sensorFirmwareRevisionHash = bytes.hashCode()
                // Besides returning the value, getFw stores firmwareFuelOffsetThreshold on the
                // view model, so that field changes only when this block runs.
                viewModel._sharedUiState.update { currentData ->
                    currentData.copy(sensorFwValue = viewModel.getFw(bytes))
                }
            }
        }


        // This runs before BLS_SETTINGS below, so fuelValueHeight uses the level bounds already
        // in state, not settings arriving in the same map.
        bleServiceData[BLS_DATA.uuid]?.also { bytes ->
            if (viewModel.dataHash != bytes.hashCode()) {
                viewModel.dataHash = bytes.hashCode()
                val dataFuelValue = BlsSensorParser.getDataFuelValue(bytes)
                val fuelPercentValue = viewModel.calcFuelPercent(dataFuelValue)
                // fuelValueHeight maps the reading from minLevelValue..maxLevelValue onto 0..262.
                // Readings above maxLevelValue are capped first: with min 0 and max 1000, a
                // reading of 1500 is passed as 1000. Readings below minLevelValue are passed
                // uncapped. The bounds come from sharedUiState.value, which returns the same flow
                // as _sharedUiState.
                viewModel._sharedUiState.update { currentData ->
                    currentData.copy(
                        fuelValue = dataFuelValue,
                        fuelPercentValue = fuelPercentValue,
                        fuelValueHeight = mapValue(
                            value = if (dataFuelValue > viewModel.sharedUiState.value.maxLevelValue) viewModel.sharedUiState.value.maxLevelValue.toDouble() else dataFuelValue.toDouble(),
                            fromStart = viewModel.sharedUiState.value.minLevelValue.toDouble(),
                            fromEnd = viewModel.sharedUiState.value.maxLevelValue.toDouble(),
                            toStart = .0,
                            toEnd = 262.0
                        ),
                        termValue = BlsSensorParser.getDataTermValue(bytes),
                        termIcon = getTermIconByValue(BlsSensorParser.getDataTermValue(bytes)),
                        isDataReceived = true
                    )
                }
            }
        }

        bleServiceData[BLS_SETTINGS_V2.uuid]?.also { bytes ->
            if (viewModel.settingsV2Hash != bytes.hashCode()) {
                // isSettingsV2Received is set here, but it is not one of the flags the analytics
                // check below waits for.
                viewModel.settingsV2Hash = bytes.hashCode()
                viewModel._sharedUiState.update { currentData ->
                    currentData.copy(
                        advPowerValue = BlsSensorParser.getSettingsV2AdvPowerValue(bytes),
                        advIntervalValue = BlsSensorParser.getSettingsV2AdvIntervalValue(bytes),
                        isSettingsV2Received = true
                    )
                }
            }
        }

        bleServiceData[BLS_SETTINGS.uuid]?.also { bytes ->
            if (viewModel.settingsHash != bytes.hashCode()) {
                // The status check at the end of emit sees bounds written here, even though
                // fuelValueHeight above was computed with the previous ones.
                viewModel.settingsHash = bytes.hashCode()
                viewModel._sharedUiState.update { currentData ->
                    currentData.copy(
                        protocolValue = BlsSensorParser.getSettingsOpenFlagValue(bytes),
                        minCounterValue = BlsSensorParser.getSettingsMinCounterValue(bytes),
                        maxCounterValue = BlsSensorParser.getSettingsMaxCounterValue(bytes),
                        minLevelValue = BlsSensorParser.getSettingsMinLevelValue(bytes),
                        maxLevelValue = BlsSensorParser.getSettingsMaxLevelValue(bytes),
                        periodsValue = BlsSensorParser.getSettingsPeriodsValue(bytes),
                        levelFilterValue = BlsSensorParser.getSettingsLevelFiltrationValue(bytes),
                        isSettingsReceived = true,
                    )
                }
            }
        }

        bleServiceData[SENSOR_BATTERY_INFORMATION_SERVICE.uuid]?.also { bytes ->
            if (viewModel.sensorBatteryInformationServiceHash != bytes.hashCode()) {
                viewModel.sensorBatteryInformationServiceHash = bytes.hashCode()
                // The first byte is read as a signed Byte and widened to Int, and an empty payload
                // throws here.
                val value = bytes[0].toInt()
                viewModel._sharedUiState.update { currentData ->
                    currentData.copy(
                        sensorBatPercentValue = value,
                        sensorBatIcon = getBatIconByValue(value)
                    )
                }
            }
        }

        bleServiceData[BLS_INFO.uuid]?.also { bytes ->
            if (viewModel.infoHash != bytes.hashCode()) {
                viewModel.infoHash = bytes.hashCode()
                // sensorBatValue is always stored from the info payload. The percentage and icon
                // are overwritten only in the branch below.
                val sensorBatValue = BlsSensorParser.getInfoBatValue(bytes)
                val sensorBatPercentValue = getBatPercentByValue(sensorBatValue)
                // Without the battery service the percentage is derived from the info voltage
                if(viewModel.bleDeviceConnection?.isCharacteristicExist(SENSOR_BATTERY_INFORMATION_SERVICE.uuid) == false) {
                    // When bleDeviceConnection is null, the comparison is null == false, which is
                    // false, so the percentage keeps its previous value.
                    viewModel._sharedUiState.update { currentData ->
                        currentData.copy(
                            sensorBatPercentValue = sensorBatPercentValue,
                            sensorBatIcon = getBatIconByValue(sensorBatPercentValue)
                        )
                    }
                }
                // This update runs whether or not the battery branch ran. It sets isInfoReceived,
                // one of the three flags the analytics check needs.
                viewModel._sharedUiState.update { currentData ->
                    currentData.copy(
                        sensorBatValue = sensorBatValue,
                        authsCount = BlsSensorParser.getInfoAuthsValue(bytes),
                        connectionsCount = BlsSensorParser.getInfoConnectionsValue(bytes),
                        restartsCount = BlsSensorParser.getInfoRestartsValue(bytes),
                        counterValue = BlsSensorParser.getInfoCounterValue(bytes),
                        errorValue = BlsSensorParser.getInfoErrorValue(bytes),
                        workTime = BlsSensorParser.getInfoWorkTimeValue(bytes),
                        isInfoReceived = true,
                    )
                }
            }
        }

        // The status is recomputed on every emit, even when every block above was skipped. An
        // error code above 0 or a fuel reading above maxLevelValue marks the sensor as in error:
        // fuel 1200 with maxLevelValue 1000 takes this branch regardless of calibration.
        if (viewModel.sharedUiState.value.errorValue > 0 || viewModel.sharedUiState.value.fuelValue > viewModel.sharedUiState.value.maxLevelValue ) {
            viewModel.setStatusSensorError()
        } else {
            viewModel.checkCalibrationStatus()
            // Stabilization is checked only when checkCalibrationStatus left isCalibrationNeed
            // false, so the calibration call has to come first.
            if (!viewModel.sharedUiState.value.isCalibrationNeed) {
                viewModel.checkStabilizationStatus()
            }
        }

        // The report goes out at most once per view model. The flag is set before the coroutine
        // starts, so an emit arriving during the send does not launch a second one.
        if (!viewModel.isAnalyticsDataSent && viewModel.sharedUiState.value.isInfoReceived == true && viewModel.sharedUiState.value.isSettingsReceived == true && viewModel.sharedUiState.value.isDataReceived == true) {
            viewModel.isAnalyticsDataSent = true
            // The coroutine runs in a new scope on Dispatchers.IO that no lifecycle cancels. It
            // reads sharedUiState.value only when it runs, so the report can include updates from
            // later emits.
            CoroutineScope(Dispatchers.IO).launch {
                AnalyticsDataService.sendSensorBlsData(
                    StatisticBlsData(
                        mac = viewModel.sharedUiState.value.sensorAddress,
                        bat = viewModel.sharedUiState.value.sensorBatValue,
                        fw = viewModel.sharedUiState.value.sensorFwValue,
                        protocolFlag = viewModel.sharedUiState.value.protocolValue,
                        level = viewModel.sharedUiState.value.fuelValue,
                        workTime = viewModel.sharedUiState.value.workTime,
                        resetCount = viewModel.sharedUiState.value.restartsCount,
                        connectionsCount = viewModel.sharedUiState.value.connectionsCount,
                        passwordsCount = viewModel.sharedUiState.value.authsCount,
                        rawCounter = viewModel.sharedUiState.value.counterValue,
                        error = viewModel.sharedUiState.value.errorValue,
                        countFullFuel = viewModel.sharedUiState.value.maxCounterValue,
                        countEmpty = viewModel.sharedUiState.value.minCounterValue,
                        filterLevel = viewModel.sharedUiState.value.levelFilterValue,
                        periodCount = viewModel.sharedUiState.value.periodsValue,
                        temp = viewModel.sharedUiState.value.termValue,
                    )
                )
            }
        }
    }
}
