/*
 * Turns each map of sensor characteristic values, keyed by UUID, into updates of the shared UI
 * state held by BasSharedViewModel. Each known characteristic present in the map is checked
 * against a hash the model remembers for it, and only changed values are parsed with
 * BasSensorParser and copied into the state. After the map is applied, the connection state is
 * switched between CONNECTED and STORE_MODE from the detection mode. Once info, settings and data
 * have all been received, one analytics report is sent.
 */
package com.gardato.arnavisensorconfigurator.sharedModel

import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.data.StatisticBasData
import com.gardato.arnavisensorconfigurator.parser.BasSensorParser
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
 * Keeps no state of its own: every remembered hash and flag lives on the model, so a new collector
 * for the same model keeps skipping values the model has already seen.
 */
class BasDataFlowCollector(private val model: BasSharedViewModel) :
    FlowCollector<Map<UUID, ByteArray>> {
    /**
     * Sections run in a fixed order within one emission, so the connection-state step and the
     * analytics check see the values that this same map has just set.
     */
    override suspend fun emit(value: Map<UUID, ByteArray>) {
        // OTA responses go to the model on every emission, with no hash check, so a repeated
        // response is handled again.
        if (value[SensorsCharacteristicsUuidService.OTA_CHARACTERISTIC.uuid] != null) {
            model.handleOtaResponse(value[SensorsCharacteristicsUuidService.OTA_CHARACTERISTIC.uuid]!!)
        }

        if (value[SensorsCharacteristicsUuidService.SENSOR_FIRMWARE_REVISION.uuid] != null) {
            // ByteArray.hashCode() on the JVM is identity-based, so this check skips only an
            // emission that carries the same array object again; a new array with equal bytes is
            // parsed again.
            if (model.sensorFirmwareRevisionHash != value[SensorsCharacteristicsUuidService.SENSOR_FIRMWARE_REVISION.uuid].hashCode()) {
                model.sensorFirmwareRevisionHash =
                    value[SensorsCharacteristicsUuidService.SENSOR_FIRMWARE_REVISION.uuid].hashCode()
                model._sharedUiState.update { currentState ->
                    currentState.copy(
                        sensorFwValue = model.getFw(value[SensorsCharacteristicsUuidService.SENSOR_FIRMWARE_REVISION.uuid]!!)
                    )
                }
            }
        }

        if (value[SensorsCharacteristicsUuidService.BAS_DATA.uuid] != null) {
            // Only this section sets isDataReceived, which is one of the three flags the analytics
            // report waits for.
            if (model.dataHash != value[SensorsCharacteristicsUuidService.BAS_DATA.uuid].hashCode()) {
                model.dataHash = value[SensorsCharacteristicsUuidService.BAS_DATA.uuid].hashCode()
                model._sharedUiState.update { currentState ->
                    currentState.copy(
                        isDataReceived = true,
                        stateValue = BasSensorParser.getStateValue(value[SensorsCharacteristicsUuidService.BAS_DATA.uuid]!!),
                        angleValue = BasSensorParser.getAngleValue(value[SensorsCharacteristicsUuidService.BAS_DATA.uuid]!!),
                        revoValue = BasSensorParser.getRevoValue(value[SensorsCharacteristicsUuidService.BAS_DATA.uuid]!!),
                        tempValue = BasSensorParser.getTempValue(value[SensorsCharacteristicsUuidService.BAS_DATA.uuid]!!)
                    )
                }
            }
        }

        // Only the advertising fields are written here; the BAS_SETTINGS section below writes its
        // own fields and does not read these.
        if (value[SensorsCharacteristicsUuidService.BAS_SETTINGS_V2.uuid] != null) {
            if (model.settingsV2Hash != value[SensorsCharacteristicsUuidService.BAS_SETTINGS_V2.uuid].hashCode()) {
                model.settingsV2Hash =
                    value[SensorsCharacteristicsUuidService.BAS_SETTINGS_V2.uuid].hashCode()
                model._sharedUiState.update { currentState ->
                    currentState.copy(
                        advPowerValue = BasSensorParser.getSettingsV2AdvPowerValue(
                            value[SensorsCharacteristicsUuidService.BAS_SETTINGS_V2.uuid]!!
                        ),
                        advIntervalValue = BasSensorParser.getSettingsV2AdvIntervalValue(
                            value[SensorsCharacteristicsUuidService.BAS_SETTINGS_V2.uuid]!!
                        ),
                        advProtocolValue = BasSensorParser.getSettingsV2AdvProtocolValue(
                            value[SensorsCharacteristicsUuidService.BAS_SETTINGS_V2.uuid]!!
                        ),
                    )
                }
            }
        }

        if (value[SensorsCharacteristicsUuidService.BAS_SETTINGS.uuid] != null) {
            if (model.settingsHash != value[SensorsCharacteristicsUuidService.BAS_SETTINGS.uuid].hashCode()) {
                model.settingsHash =
                    value[SensorsCharacteristicsUuidService.BAS_SETTINGS.uuid].hashCode()
                // isSettingsReceived becomes true here, and WriteStatusFlowCollector sets it back
                // to false after a command or settings write.
                model._sharedUiState.update { currentState ->
                    currentState.copy(
                        isSettingsReceived = true,
                        upThrValue = BasSensorParser.getUpThrValue(value[SensorsCharacteristicsUuidService.BAS_SETTINGS.uuid]!!),
                        downThrValue = BasSensorParser.getDownThrValue(value[SensorsCharacteristicsUuidService.BAS_SETTINGS.uuid]!!),
                        rpmMaxValue = BasSensorParser.getRpmMaxValue(value[SensorsCharacteristicsUuidService.BAS_SETTINGS.uuid]!!),
                        delayOnValue = BasSensorParser.getDelayOnValue(value[SensorsCharacteristicsUuidService.BAS_SETTINGS.uuid]!!),
                        delayOffValue = BasSensorParser.getDelayOffValue(value[SensorsCharacteristicsUuidService.BAS_SETTINGS.uuid]!!),
                        filteringValue = BasSensorParser.getFilteringValue(value[SensorsCharacteristicsUuidService.BAS_SETTINGS.uuid]!!),
                        detectionModeValue = BasSensorParser.getDetectionModeValue(value[SensorsCharacteristicsUuidService.BAS_SETTINGS.uuid]!!),
                        protocolValue = BasSensorParser.getSettingsOpenFlagValue(value[SensorsCharacteristicsUuidService.BAS_SETTINGS.uuid]!!)
                    )
                }
            }
        }

        if (value[SensorsCharacteristicsUuidService.SENSOR_BATTERY_INFORMATION_SERVICE.uuid] != null) {
            if (model.sensorBatteryInformationServiceHash != value[SensorsCharacteristicsUuidService.SENSOR_BATTERY_INFORMATION_SERVICE.uuid].hashCode()) {
                model.sensorBatteryInformationServiceHash =
                    value[SensorsCharacteristicsUuidService.SENSOR_BATTERY_INFORMATION_SERVICE.uuid].hashCode()
                // Only the first byte is read, and Byte.toInt() keeps its sign, so a byte above
                // 127 comes out negative; an empty array throws here.
                val batValue =
                    value[SensorsCharacteristicsUuidService.SENSOR_BATTERY_INFORMATION_SERVICE.uuid]!![0].toInt()
                model._sharedUiState.update { currentState ->
                    currentState.copy(
                        sensorBatPercentValue = batValue,
                        sensorBatIcon = UtilsService.getBatIconByValue(batValue)
                    )
                }
            }
        }

        if (value[SensorsCharacteristicsUuidService.BAS_INFO.uuid] != null) {
            if (model.infoHash != value[SensorsCharacteristicsUuidService.BAS_INFO.uuid].hashCode()) {
                model.infoHash = value[SensorsCharacteristicsUuidService.BAS_INFO.uuid].hashCode()

                val batValue =
                    BasSensorParser.getInfoBatValue(value[SensorsCharacteristicsUuidService.BAS_INFO.uuid]!!)
                // The raw info value is turned into a percent first, so the icon below is chosen
                // from the percent, not from the raw value.
                val batPercent = UtilsService.getBatPercentByValue(batValue)
                // The info battery value is used only when the sensor has no dedicated battery characteristic
                val shouldUpdateBattery =
                    model.bleDeviceConnection?.isCharacteristicExist(SensorsCharacteristicsUuidService.SENSOR_BATTERY_INFORMATION_SERVICE.uuid) == false

                // When bleDeviceConnection is null the comparison is null == false, which is
                // false, so the battery is not overridden.
                if (shouldUpdateBattery) {
                    model._sharedUiState.update { currentState ->
                        currentState.copy(
                            sensorBatPercentValue = batPercent,
                            sensorBatIcon = UtilsService.getBatIconByValue(batPercent)
                        )
                    }
                }

                // This runs whether or not the battery was overridden; sensorBatValue always
                // keeps the raw info value (volts), before percent conversion.
                model._sharedUiState.update { currentState ->
                    currentState.copy(
                        isInfoReceived = true,
                        sensorBatValue = batValue,
                        workTime = BasSensorParser.getInfoWorkTimeValue(value[SensorsCharacteristicsUuidService.BAS_INFO.uuid]!!),
                        authsCount = BasSensorParser.getInfoAuthsValue(value[SensorsCharacteristicsUuidService.BAS_INFO.uuid]!!),
                        connectionsCount = BasSensorParser.getInfoConnectionsValue(value[SensorsCharacteristicsUuidService.BAS_INFO.uuid]!!),
                        rawCounter = BasSensorParser.getInfoRawCounterValue(value[SensorsCharacteristicsUuidService.BAS_INFO.uuid]!!),
                        useCounter = BasSensorParser.getInfoUseCounterValue(value[SensorsCharacteristicsUuidService.BAS_INFO.uuid]!!),
                        restartsCount = BasSensorParser.getInfoRestartsValue(value[SensorsCharacteristicsUuidService.BAS_INFO.uuid]!!),
                        errorValue = BasSensorParser.getErrorValue(value[SensorsCharacteristicsUuidService.BAS_INFO.uuid]!!)
                    )
                }
            }
        }

        // States other than CONNECTED and STORE_MODE are never changed here, so this step cannot
        // bring a device out of any other state.
        if (model.sharedUiState.value.connectionState == BleDeviceConnectionState.CONNECTED || model.sharedUiState.value.connectionState == BleDeviceConnectionState.STORE_MODE) {
            val mode = model.sharedUiState.value.detectionModeValue

            // A detection mode of 0 gives STORE_MODE and any other value gives CONNECTED; for
            // example, reading mode 2 while in STORE_MODE moves the state back to CONNECTED.
            if (mode == 0) {
                model._sharedUiState.update { currentState ->
                    currentState.copy(connectionState = BleDeviceConnectionState.STORE_MODE)
                }
            } else {
                model._sharedUiState.update { currentState ->
                    currentState.copy(connectionState = BleDeviceConnectionState.CONNECTED)
                }
            }
        }

        // The report is sent at most once per model, and only after info, settings and data have
        // each been received at least once.
        if (!model.isAnalyticsDataSent) {
            if (model.sharedUiState.value.isInfoReceived == true &&
                model.sharedUiState.value.isSettingsReceived == true &&
                model.sharedUiState.value.isDataReceived == true
            ) {
                // The flag is set before the launch, so emissions that arrive while the send is
                // still running do not start a second report.
                model.isAnalyticsDataSent = true
                // The coroutine runs in a new scope that is not tied to the model, and it reads
                // sharedUiState.value when it runs, so fields changed after this point can appear
                // in the report; sensorBatValue here holds the raw info value, not the percent.
                CoroutineScope(Dispatchers.IO).launch {

                    AnalyticsDataService.sendSensorBasData(
                        StatisticBasData(
                            model.sharedUiState.value.sensorAddress,
                            model.sharedUiState.value.sensorBatValue,
                            model.sharedUiState.value.sensorFwValue,
                            model.sharedUiState.value.protocolValue,
                            model.sharedUiState.value.angleValue,
                            model.sharedUiState.value.stateValue,
                            model.sharedUiState.value.revoValue,
                            model.sharedUiState.value.tempValue,
                            model.sharedUiState.value.detectionModeValue,
                            model.sharedUiState.value.workTime,
                            model.sharedUiState.value.restartsCount,
                            model.sharedUiState.value.connectionsCount,
                            model.sharedUiState.value.authsCount,
                            model.sharedUiState.value.rawCounter,
                            model.sharedUiState.value.errorValue,
                            model.sharedUiState.value.filteringValue
                        )
                    )

                }
            }
        }
    }
}
