/*
 * Turns each snapshot of BLE characteristic bytes, keyed by UUID, into updates of the HLS view
 * model's shared UI state. Each known characteristic is looked up in turn, and a payload whose
 * hashCode matches the hash stored on the view model is skipped. Any other payload is parsed and
 * copied into _sharedUiState. After all lookups, the merged state drives the sensor status checks.
 * Once info, settings and data have all arrived, one analytics report is sent on an IO coroutine.
 * The view model carries all the state: the hash fields, the flags and the state flow are read and
 * written here directly.
 */
package com.gardato.arnavisensorconfigurator.sharedModel

import com.gardato.arnavisensorconfigurator.data.StatisticHlsData
import com.gardato.arnavisensorconfigurator.parser.HlsSensorParser
import com.gardato.arnavisensorconfigurator.service.AnalyticsDataService
import com.gardato.arnavisensorconfigurator.service.SensorsCharacteristicsUuidService
import com.gardato.arnavisensorconfigurator.service.UtilsService
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Has no state of its own, so an instance can be handed to collect on a flow of characteristic
 * maps and every value goes through emit.
 */
class HlsDataCollector(private val viewModel: HlsSharedViewModel) :
    FlowCollector<Map<UUID, ByteArray?>> {
    /**
     * Handles one snapshot. The blocks run in a fixed order, and a key that is absent or mapped to
     * null skips its block.
     */
    override suspend fun emit(data: Map<UUID, ByteArray?>) {
        val otaByteArray = data[SensorsCharacteristicsUuidService.OTA_CHARACTERISTIC.uuid]
        otaByteArray?.let {
            // The OTA payload goes to the view model on every emit, with no hash check, so a
            // repeated response is handled again.
            viewModel.handleOtaResponse(otaByteArray)
        }
        // ByteArray.hashCode is identity-based on the JVM. The check therefore skips the same
        // array object delivered again, and any new array counts as changed.
        data[SensorsCharacteristicsUuidService.SENSOR_HARDWARE_REVISION.uuid]?.let { byteArray ->
            if (viewModel.sensorHardwareRevisionHash != byteArray.hashCode()) {
                // The hash is stored before the state update, so a repeat of this array is skipped
                // on later emits even if parsing fails.
                viewModel.sensorHardwareRevisionHash = byteArray.hashCode()
                viewModel._sharedUiState.update { currentState ->
                    currentState.copy(sensorHwValue = HlsSensorParser.getHw(byteArray))
                }
            }
        }
        // The firmware text comes from the view model's own getFw, while the hardware revision
        // above goes through HlsSensorParser.
        data[SensorsCharacteristicsUuidService.SENSOR_FIRMWARE_REVISION.uuid]?.let { byteArray ->
            if (viewModel.sensorFirmwareRevisionHash != byteArray.hashCode()) {
                viewModel.sensorFirmwareRevisionHash = byteArray.hashCode()
                viewModel._sharedUiState.update { currentState ->
                    currentState.copy(sensorFwValue = viewModel.getFw(byteArray))
                }
            }
        }
        // The HLS_DATA block runs before HLS_SETTINGS. In one emit that carries both, the tank
        // fill height is computed from the min/max levels of the previous settings.
        data[SensorsCharacteristicsUuidService.HLS_DATA.uuid]?.let { byteArray ->
            if (viewModel.dataHash != byteArray.hashCode()) {
                // Marks this data array as handled before it is parsed into fuel level, percent,
                // temperature and tank height.
                viewModel.dataHash = byteArray.hashCode()
                val value = HlsSensorParser.getDataFuelValue(byteArray)
                // The percent comes from the view model, while the tank fill height below is
                // mapped inside this update from the stored min and max levels.
                val percentsValue = viewModel.calcFuelPercent(value)
                // The height bounds are read from sharedUiState.value rather than currentState. The
                // fuel value is capped at the max only, so the 0..262 output range is kept only
                // while the value is not below minLevelValue.
                viewModel._sharedUiState.update { currentState ->
                    currentState.copy(
                        fuelValue = value,
                        fuelPercentValue = percentsValue,

                        // Fuel value is clamped to the max level before mapping onto the tank fill height
                        fuelValueHeight = UtilsService.mapValue(
                            if (value > viewModel.sharedUiState.value.maxLevelValue) viewModel.sharedUiState.value.maxLevelValue.toDouble() else value.toDouble(),
                            viewModel.sharedUiState.value.minLevelValue.toDouble(),
                            viewModel.sharedUiState.value.maxLevelValue.toDouble(),
                            0.0,
                            262.0
                        ),
                        termValue = HlsSensorParser.getDataTermValue(byteArray), termIcon = UtilsService.getTermIconByValue(HlsSensorParser.getDataTermValue(byteArray)),
                        isDataReceived = true
                    )
                }
            }
        }
        // Sets the advertising power and interval, and sets isSettingsV2Received. It leaves the
        // main settings fields untouched.
        data[SensorsCharacteristicsUuidService.HLS_SETTINGS_V2.uuid]?.let { byteArray ->
            if (viewModel.settingsV2Hash != byteArray.hashCode()) {
                viewModel.settingsV2Hash = byteArray.hashCode()
                viewModel._sharedUiState.update { currentState ->
                    currentState.copy(
                        advPowerValue = HlsSensorParser.getSettingsV2AdvPowerValue(byteArray),
                        advIntervalValue = HlsSensorParser.getSettingsV2AdvIntervalValue(
                            byteArray
                        ),
                        isSettingsV2Received = true
                    )
                }
            }
        }
        // Replaces every main settings field from one payload. This includes minLevelValue and
        // maxLevelValue, which the fuel height mapping and the error check at the end of emit
        // read.
        data[SensorsCharacteristicsUuidService.HLS_SETTINGS.uuid]?.let { byteArray ->
            if (viewModel.settingsHash != byteArray.hashCode()) {
                viewModel.settingsHash = byteArray.hashCode()
                viewModel._sharedUiState.update { currentState ->
                    currentState.copy(
                        protocolValue = HlsSensorParser.getSettingsOpenFlagValue(byteArray),
                        netAddressValue = HlsSensorParser.getSettingsNetAddressValue(byteArray),
                        rs485ModeValue = HlsSensorParser.getSettingsRs485ModeValue(byteArray),
                        freqModeValue = HlsSensorParser.getSettingsFreqModeValue(byteArray),
                        minCounterValue = HlsSensorParser.getSettingsMinCounterValue(byteArray),
                        maxCounterValue = HlsSensorParser.getSettingsMaxCounterValue(byteArray),
                        maxLevelValue = HlsSensorParser.getSettingsMaxLevelValue(byteArray),
                        minLevelValue = HlsSensorParser.getSettingsMinLevelValue(byteArray),
                        levelFilterValue = HlsSensorParser.getSettingsLevelFiltrationValue(
                            byteArray
                        ),
                        periodsValue = HlsSensorParser.getSettingsPeriodsValue(byteArray),
                        isSettingsReceived = true,
                    )
                }
            }
        }
        // The stored battery data is removed from the connection as soon as it is read, so the
        // next snapshot no longer carries it unless the sensor sends it again.
        data[SensorsCharacteristicsUuidService.SENSOR_BATTERY_INFORMATION_SERVICE.uuid]?.let { byteArray ->
            viewModel.bleDeviceConnection?.removeCharacteristicData(SensorsCharacteristicsUuidService.SENSOR_BATTERY_INFORMATION_SERVICE.uuid)
            // Only the first byte is compared, and Byte.hashCode is the byte's value, so equal
            // readings in new arrays are skipped. The payload must have at least one byte.
            if (viewModel.sensorBatteryInformationServiceHash != byteArray[0].hashCode()) {
                viewModel.sensorBatteryInformationServiceHash = byteArray[0].hashCode()
                // The byte is read as unsigned and divided by ten. For example, 37 gives 3.7, and
                // signed -56 becomes 200, which gives 20.0.
                viewModel._sharedUiState.update { currentState ->
                    currentState.copy(
                        sensorBatValue = (byteArray[0].toUByte()
                            .toInt() / 10.0)
                    )
                }
            }
        }
        // Info carries the counters, the work time, the error code and sometimes the battery
        // value. It sets isInfoReceived, which the analytics gate below needs.
        data[SensorsCharacteristicsUuidService.HLS_INFO.uuid]?.let { byteArray ->
            if (viewModel.infoHash != byteArray.hashCode()) {
                // With a null connection, the safe call yields null, and null == false is false,
                // so the info battery value is not applied.
                viewModel.infoHash = byteArray.hashCode()
                // Battery from info is used only when the battery service characteristic is absent
                if (viewModel.bleDeviceConnection?.isCharacteristicExist(
                        SensorsCharacteristicsUuidService.SENSOR_BATTERY_INFORMATION_SERVICE.uuid
                    ) == false
                ) {
                    viewModel._sharedUiState.update { currentState ->
                        currentState.copy(
                            sensorBatValue = HlsSensorParser.getInfoBatValue(byteArray)
                        )
                    }
                }
                // This update runs whether or not the battery update above ran, so the info
                // counters refresh on every changed info payload.
                viewModel._sharedUiState.update { currentState ->
                    currentState.copy(
                        authsCount = HlsSensorParser.getInfoAuthsValue(byteArray),
                        connectionsCount = HlsSensorParser.getInfoConnectionsValue(byteArray),
                        restartsCount = HlsSensorParser.getInfoRestartsValue(byteArray),
                        workTime = HlsSensorParser.getInfoWorkTimeValue(byteArray),
                        errorValue = HlsSensorParser.getInfoErrorValue(byteArray),
                        counterValue = HlsSensorParser.getInfoCounterValue(byteArray),
                        isInfoReceived = true,
                    )
                }
            }
        }
        // Runs on every emit, changed or not, against the merged state. For example, with
        // errorValue 0, maxLevelValue 1100 and fuelValue 1200, the sensor is set to error and the
        // calibration checks are skipped.
        if (viewModel.sharedUiState.value.errorValue > 0 || viewModel.sharedUiState.value.fuelValue > viewModel.sharedUiState.value.maxLevelValue) viewModel.setStatusSensorError() else {
            viewModel.checkCalibrationStatus()
            // Stabilization is checked only after checkCalibrationStatus reports that no
            // calibration is needed.
            if (!viewModel.sharedUiState.value.isCalibrationNeed) viewModel.checkStabilizationStatus()
        }
        // The Boolean flags are compared with == true, so they may be nullable, and a null counts
        // as not yet received.
        if (!viewModel.isAnalyticsDataSent && viewModel.sharedUiState.value.isInfoReceived == true && viewModel.sharedUiState.value.isSettingsReceived == true && viewModel.sharedUiState.value.isDataReceived == true) {
            // The flag is set before the launch, so later emits cannot start a second report while
            // this one is pending.
            viewModel.isAnalyticsDataSent = true
            // The report is built inside the coroutine, so it reads the state as it is when the IO
            // thread runs, which may be newer than this emit. The launch does not tie the job to
            // any lifecycle.
            CoroutineScope(Dispatchers.IO).launch {
                // The address, battery and firmware values are read as they stand and are not part
                // of the received gate, so they may still hold their initial values.
                AnalyticsDataService.sendSensorHlsData(
                    StatisticHlsData(
                        mac = viewModel.sharedUiState.value.sensorAddress,
                        bat = viewModel.sharedUiState.value.sensorBatValue,
                        fw = viewModel.sharedUiState.value.sensorFwValue,
                        protocolFlag = viewModel.sharedUiState.value.protocolValue,
                        level = viewModel.sharedUiState.value.fuelValue,
                        temp = viewModel.sharedUiState.value.termValue,
                        workTime = viewModel.sharedUiState.value.workTime,
                        resetCount = viewModel.sharedUiState.value.restartsCount,
                        connectionsCount = viewModel.sharedUiState.value.connectionsCount,
                        passwordsCount = viewModel.sharedUiState.value.authsCount,
                        rawCounter = viewModel.sharedUiState.value.counterValue,
                        error = viewModel.sharedUiState.value.errorValue,
                        countFullFuel = viewModel.sharedUiState.value.maxCounterValue,
                        countEmpty = viewModel.sharedUiState.value.minCounterValue,
                        filterLevel = viewModel.sharedUiState.value.levelFilterValue,
                        periodCount = viewModel.sharedUiState.value.periodsValue
                    )
                )
            }
        }
    }
}
