/*
 * Holds the state of one BAS sensor connection and turns user edits into writes on the sensor's
 * BLE characteristics. Two state flows carry the data. sharedUiState holds values reported by the
 * sensor plus connection flags, settingsUiState holds the edit form, and firmwareUiState is
 * derived from sharedUiState. collectData starts collectors built with this view model for
 * characteristic data and write status, readData requests any characteristic not yet cached, and
 * readSettings copies the sensor values into the form. Saving patches the cached settings byte
 * arrays and writes them back, so the settings characteristics must have been read before a save
 * can do anything. Manual dialog preferences are kept in LocalStorageService under string keys.
 */
package com.gardato.arnavisensorconfigurator.sharedModel

import android.app.Application
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.gardato.arnavisensorconfigurator.compose.firmware.FirmwareUiState
import com.gardato.arnavisensorconfigurator.data.BasManualType
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.service.AnalyticsDataService
import com.gardato.arnavisensorconfigurator.service.AppInfoService
import com.gardato.arnavisensorconfigurator.service.LocalStorageService
import com.gardato.arnavisensorconfigurator.service.SensorCharacteristicsRegistry
import com.gardato.arnavisensorconfigurator.service.SensorsCharacteristicsUuidService
import com.gardato.arnavisensorconfigurator.state.BasSensorSettingsViewState
import com.gardato.arnavisensorconfigurator.state.BasSensorSharedState
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Passes the BAS characteristic registry and the "BAS_OTA" tag to the generic base class, and
 * supplies the BAS-specific state type and state updates.
 */
class BasSharedViewModel(private val application: Application) :
    BaseSensorSharedViewModel<BasSensorSharedState>(
        application,
        SensorCharacteristicsRegistry.BAS,
        "BAS_OTA",
    ) {

    /**
     * Overrides the flow declared by the base class, so base code and this class work on the same
     * state; readers outside get the read-only view declared next.
     */
    override val _sharedUiState: MutableStateFlow<BasSensorSharedState> = MutableStateFlow(BasSensorSharedState())
    val sharedUiState = _sharedUiState.asStateFlow()
    /**
     * Kept apart from the sensor values, so edits in the form leave sharedUiState unchanged until
     * they are saved and read back.
     */
    private val _settingsUiState = MutableStateFlow(BasSensorSettingsViewState())
    val settingsUiState = _settingsUiState.asStateFlow()

    /**
     * Started eagerly in viewModelScope, so the mapping runs from construction until the view
     * model is cleared and value stays current even with no collector; until the first mapping
     * emits, readers see FirmwareUiState().
     */
    val firmwareUiState: StateFlow<FirmwareUiState> =
        sharedUiState.map { uiState ->
            FirmwareUiState(
                connectionState = uiState.connectionState,
                isRequestServices = uiState.isRequestServices,
                sensorAddress = uiState.sensorAddress,
                sensorFwValue = uiState.sensorFwValue,
                isOTAFirmwareLoading = uiState.ota.isOTAFirmwareLoading,
                OTAChipType = uiState.ota.OTAChipType,
                OTAImageType = uiState.ota.OTAImageType,
                OTACurrentCommand = uiState.ota.OTACurrentCommand,
                OTAFirmwareLoadingProgress = uiState.ota.OTAFirmwareLoadingProgress,
                OTAErrorMessage = uiState.ota.OTAErrorMessage,
                isCommandSent = uiState.isCommandSent,
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = FirmwareUiState()
        )

    fun setDontShowManualSensor(value: Boolean) {
        // Stored as the string "true" or "false" under a single fixed key.
        LocalStorageService.saveData("bas_dont_show_manual_sensor", value.toString())
    }

    fun isDontShowManualSensor(): Boolean {
        // toBoolean gives true only for "true", ignoring case, so a missing key or any other
        // stored text reads as false.
        return LocalStorageService.getData("bas_dont_show_manual_sensor")?.toBoolean() ?: false
    }

    fun setDontShowManualMode(basManualType: BasManualType, value: Boolean) {
        // One key per manual type, built from the lowercased enum name; for example BUCKET_TILT
        // gives "bas_dont_show_manual_mode_bucket_tilt".
        LocalStorageService.saveData(
            "bas_dont_show_manual_mode_${basManualType.name.lowercase()}",
            value.toString()
        )
    }

    fun isDontShowManualMode(basManualType: BasManualType): Boolean {
        return LocalStorageService.getData("bas_dont_show_manual_mode_${basManualType.name.lowercase()}")?.toBoolean() ?: false
    }

    fun resetManualMode() {
        // Iterates every BasManualType entry, so no per-mode choice survives; it then marks the
        // manual as not yet shown and opens the manual mode dialog again.
        BasManualType.entries.forEach {
            LocalStorageService.clearData("bas_dont_show_manual_mode_${it.name.lowercase()}")
        }
        _sharedUiState.update {
            it.copy(
                isManualSensorShowed = false,
            )
        }
        _settingsUiState.update {
            it.copy(
                showManualModeDialogState = true,
            )
        }
    }

    /**
     * Maps a detection mode number to its manual; modes 4 and 5 share ROTATION, and any unlisted
     * mode, for example 7, gives null so the caller has no manual to show.
     */
    fun getSensorManualTypeByMode(sensorMode: Int): BasManualType? {
        return when (sensorMode) {
            0 -> BasManualType.STORE
            4, 5 -> BasManualType.ROTATION
            6 -> BasManualType.ANGLE
            10 -> BasManualType.BUCKET_TILT
            32 -> BasManualType.VIBRATION
            9 -> BasManualType.BUCKET
            else -> null
        }
    }

    fun disableManualSensor() {
        _sharedUiState.update {
            it.copy(
                isShowManualSensor = false,
            )
        }
    }

    fun enableManualSensor() {
        _sharedUiState.update {
            it.copy(
                isShowManualSensor = true,
            )
        }
    }

    fun setReverseManualMode(value: Boolean) {
        _sharedUiState.update {
            it.copy(
                isReverseManualMode = value,
            )
        }
    }

    fun setSettingsShowManualModeDialogState(value: Boolean) {
        _settingsUiState.update {
            it.copy(
                showManualModeDialogState = value,
            )
        }
    }

    fun setManualSensorShowedState(value: Boolean) {
        _sharedUiState.update {
            it.copy(
                isManualSensorShowed = value,
            )
        }
    }

    /**
     * These overrides are how the base class reports connection events; each replaces one field of
     * sharedUiState through update, which retries the copy if another thread changed the state in
     * between.
     */
    override fun applySensorAddress(address: String) {
        _sharedUiState.update { it.copy(sensorAddress = address) }
    }

    override fun applyConnectionState(state: BleDeviceConnectionState) {
        _sharedUiState.update { it.copy(connectionState = state) }
    }

    override fun applyRequestServices(isRequestServices: Boolean) {
        _sharedUiState.update { it.copy(isRequestServices = isRequestServices) }
    }

    override fun applySensorSig(value: Int) {
        _sharedUiState.update { it.copy(sensorSigValue = value) }
    }

    override fun clearPasswordConfirmedOnDisconnect() {
        // Null rather than false, so after a disconnect the password state reads as unknown
        // instead of as a failed check.
        _sharedUiState.update { it.copy(isPasswordConfirmed = null) }
    }

    override fun readData() {
        // Reads run in list order, one at a time, because each read is retried until accepted
        // before the next begins.
        val characteristicsToRead = listOf(
            SensorsCharacteristicsUuidService.BAS_DATA,
            SensorsCharacteristicsUuidService.BAS_SETTINGS_V2,
            SensorsCharacteristicsUuidService.BAS_SETTINGS,
            SensorsCharacteristicsUuidService.BAS_INFO,
            SensorsCharacteristicsUuidService.SENSOR_FIRMWARE_REVISION,
            SensorsCharacteristicsUuidService.SENSOR_BATTERY_INFORMATION_SERVICE
        )

        characteristicsToRead.forEach {
            // Reads only characteristics missing from the cache; if the connection or its data is
            // null the comparison with false fails and the characteristic is skipped.
            if (bleDeviceConnection?.characteristicData?.value?.containsKey(it.uuid) == false) {
                runBlocking {
                    // Retry the read every 500 ms until it is accepted, unless OTA firmware mode starts
                    while (!sharedUiState.value.ota.isOTAFirmwareMode) {
                        // A false result means the read was not accepted and is retried after 500
                        // ms; true, or null when there is no connection, ends the loop.
                        // runBlocking holds the calling thread until every read has been accepted.
                        if (bleDeviceConnection?.readSingleCharacteristic(it.uuid) != false) {
                            break
                        }
                        delay(500)
                    }
                }
            }
        }

        // Runs after the reads so the V2 flag is set only when the sensor exposes the
        // BAS_SETTINGS_V2 characteristic; saveSettings checks this flag before writing V2.
        if (bleDeviceConnection?.isCharacteristicExist(SensorsCharacteristicsUuidService.BAS_SETTINGS_V2.uuid) == true) {
            enableSettingsV2()
        }
    }

    private fun enableSettingsV2() {
        _sharedUiState.update { it.copy(
            isSettingsV2Supported = true,
        ) }
    }

    fun restartCommand() {
        // A single byte 1 written without waiting for a response, unlike the other commands below.
        val data: ByteArray = byteArrayOf(1)
        bleDeviceConnection?.writeCharacteristicWithoutResponse(
            SensorsCharacteristicsUuidService.BAS_COMNMAND.uuid,
            data
        )
    }

    fun resetAngle() {
        // Same command characteristic as restartCommand, but written with a response; resetRevo
        // and autoCalibrateCommand follow this pattern with bytes 12 and 15.
        val data: ByteArray = byteArrayOf(11)
        bleDeviceConnection?.writeCharacteristic(
            SensorsCharacteristicsUuidService.BAS_COMNMAND.uuid,
            data
        )
    }

    fun resetRevo() {
        val data: ByteArray = byteArrayOf(12)
        bleDeviceConnection?.writeCharacteristic(
            SensorsCharacteristicsUuidService.BAS_COMNMAND.uuid,
            data
        )
    }

    fun autoCalibrateCommand() {
        val data: ByteArray = byteArrayOf(15)
        bleDeviceConnection?.writeCharacteristic(
            SensorsCharacteristicsUuidService.BAS_COMNMAND.uuid,
            data
        )
    }

    fun changePassword(password: String) {
        // Starts from the cached BAS_SETTINGS bytes, so every field other than the password is
        // written back unchanged.
        val settingsData: ByteArray? =
            bleDeviceConnection?.characteristicData?.value?.get(SensorsCharacteristicsUuidService.BAS_SETTINGS.uuid)

        if (settingsData == null) {
            if (AppInfoService.isDebug)
                Log.e(AppInfoService.applicationId, "[BAS_SETTINGS] Received data is null")
            return
        }

        // 32 bytes is enough to hold the password area, bytes 14 to 21, that is overwritten below.
        if (settingsData.size < 32) { // Check if data is too short
            if (AppInfoService.isDebug)
                Log.e(AppInfoService.applicationId, "[BAS_SETTINGS] Received data is too small")
            return
        }

        // copyOf gives a new array, so the cached bytes stay as read until the sensor sends new
        // ones.
        val settingsUpdatedData = settingsData.copyOf()

        val newPasswordBytes = password.toByteArray(Charsets.UTF_8) // Convert password to bytes

        // Length counts UTF-8 bytes, not characters: "abcdefgh" passes, while "pässwor" also
        // passes because "ä" takes two bytes, and any other length returns without writing.
        if (newPasswordBytes.size != 8) {  // Check if new password is 8 bytes
            if (AppInfoService.isDebug)
                Log.e(AppInfoService.applicationId, "[BAS_SETTINGS] New password must be exactly 8 bytes")
            return
        }

        // Kept as pending only after validation; confirmLastPassword later promotes it to
        // lastPassword, which saveSettingsV1 writes with every save.
        lastEnteredPassword = password

        // Replace the password (bytes 14 - 21)
        for (i in 14 until 22) {
            // Copies password byte i - 14, so settings byte 14 gets password byte 0 and byte 21
            // gets byte 7.
            settingsUpdatedData[i] = newPasswordBytes[i - 14]
        }

        bleDeviceConnection?.writeCharacteristic(
            SensorsCharacteristicsUuidService.BAS_SETTINGS.uuid,
            settingsUpdatedData,
        )
        CoroutineScope(Dispatchers.IO).launch {
            AnalyticsDataService.sendSensorNewPassword(
                sharedUiState.value.sensorAddress,
                password
            )
        }
    }

    /**
     * V1 is always attempted and V2 only when supported; each returns on its own if its cached
     * data is missing, so one may be written without the other.
     */
    fun saveSettings() {
        saveSettingsV1()
        if (sharedUiState.value.isSettingsV2Supported) {
            saveSettingsV2()
        }
        // Drops the cached info so a fresh BAS_INFO read can follow the save.
        refreshInfoData()
    }

    fun readSettings() {
        if (AppInfoService.isDebug)
            Log.d(AppInfoService.applicationId, "Read settings")

        // Every form field is overwritten from the sensor values, discarding unsaved edits; each
        // raw text field is the number as a string, for example 5000 becomes "5000".
        _settingsUiState.update {
            it.copy(
                protocolSelected = sharedUiState.value.protocolValue,
                advPowerSelected = sharedUiState.value.advPowerValue,
                advIntervalValue = sharedUiState.value.advIntervalValue,
                advProtocolSelected = sharedUiState.value.advProtocolValue,
                detectionModeSelected = sharedUiState.value.detectionModeValue,
                filteringDetectionOptions = when(sharedUiState.value.detectionModeValue) {
                    // Modes 0, 4 and 5 use the rotation filtering options and force filtering to 0
                    // whatever the sensor reported; all other modes keep the sensor's filtering
                    // value.
                    0,
                    4,
                    5 -> it.filteringDetectionRotationOptions
                    else -> it.filteringDetectionOtherOptions
                },
                filteringSelected = when(sharedUiState.value.detectionModeValue) {
                    0,
                    4,
                    5 -> 0
                    else -> sharedUiState.value.filteringValue
                },

                delayOnValue = sharedUiState.value.delayOnValue,
                delayOnRawValue = sharedUiState.value.delayOnValue.toString(),
                delayOffValue = sharedUiState.value.delayOffValue,
                delayOffRawValue = sharedUiState.value.delayOffValue.toString(),
                upThrValue = sharedUiState.value.upThrValue,
                upThrRawValue = sharedUiState.value.upThrValue.toString(),
                downThrValue = sharedUiState.value.downThrValue,
                downThrRawValue = sharedUiState.value.downThrValue.toString(),
                rpmMaxValue = sharedUiState.value.rpmMaxValue,
                rpmMaxRawValue = sharedUiState.value.rpmMaxValue.toString(),
            )
        }
        // Run after the form is filled, because it reads detectionModeSelected from the updated
        // state.
        checkFieldsEnable()
    }

    /**
     * Sends the UTF-8 bytes of any length as entered and remembers them as lastPassword, which
     * saveSettingsV1 writes back into the settings bytes.
     */
    fun auth(password: String) {
        lastPassword = password
        val data = password.toByteArray(Charsets.UTF_8)
        bleDeviceConnection?.writeCharacteristic(
            SensorsCharacteristicsUuidService.BAS_PASSWORD.uuid,
            data
        )
    }

    /**
     * lastPassword is what saveSettingsV1 writes; lastEnteredPassword holds a new password from
     * changePassword until it is confirmed.
     */
    private var lastPassword = ""
    private var lastEnteredPassword = ""
    /**
     * Does nothing when no new password is pending, so a repeated call keeps the current
     * lastPassword.
     */
    fun confirmLastPassword() {
        if (lastEnteredPassword.isNotEmpty()) {
            lastPassword = lastEnteredPassword
            lastEnteredPassword = ""
        }
    }

    /**
     * Setting these one-shot result fields to null means no result is pending;
     * clearPasswordConfirmedPopupStatus and clearCommandSentFlag below do the same for their
     * fields.
     */
    fun clearSettingsUpdatedFlag() {
        _sharedUiState.update { it.copy(isSettingsUpdated = null) }
    }

    fun clearPasswordConfirmedPopupStatus() {
        _sharedUiState.update { it.copy(passwordConfirmedPopupStatus = null) }
    }

    /**
     * Removing the cached entry makes readData's missing-key check request BAS_INFO again;
     * isInfoReceived goes false until new data arrives.
     */
    fun refreshInfoData() {
        bleDeviceConnection?.removeCharacteristicData(
            SensorsCharacteristicsUuidService.BAS_INFO.uuid
        )
        _sharedUiState.update {
            it.copy(
                isInfoReceived = false,
            )
        }
    }

    fun clearCommandSentFlag() {
        _sharedUiState.update {
            it.copy(
                isCommandSent = null,
            )
        }
    }

    /**
     * Form handlers change only settingsUiState; nothing reaches the sensor until saveSettings.
     */
    fun onProtocolSelectedChanged(protocol: Int) {
        _settingsUiState.update {
            it.copy(
                protocolSelected = protocol,
            )
        }
    }

    /**
     * The Expanded flags only track whether each dropdown is open and are never written to the
     * sensor.
     */
    fun onProtocolExpandedChanged(isExpanded: Boolean) {
        _settingsUiState.update {
            it.copy(
                isProtocolExpanded = isExpanded,
            )
        }
    }

    fun onAdvPowerSelectedChanged(value: Int) {
        _settingsUiState.update {
            it.copy(
                advPowerSelected = value,
            )
        }
    }

    fun onAdvPowerExpandedChanged(isExpanded: Boolean) {
        _settingsUiState.update {
            it.copy(
                isAdvPowerExpanded = isExpanded,
            )
        }
    }

    /**
     * Loads the default values for the chosen mode into the form; fields a branch does not list
     * keep their current values.
     */
    fun onDetectionModeSelectedChanged(value: Int) {
        // Apply the default settings for the selected detection mode
        when (value) {
            // For example, picking mode 4 sets delay on to 5000 and the up threshold to 6, while
            // delay off, down threshold and max RPM stay as they were.
            4, 5 -> {
                _settingsUiState.update {
                    it.copy(
                        filteringSelected = 0,
                        filteringDetectionOptions = it.filteringDetectionRotationOptions,
                        delayOnValue = 5000,
                        delayOnRawValue = "5000",
                        upThrValue = 6,
                        upThrRawValue = "6",
                    )
                }
            }

            6 -> {
                _settingsUiState.update {
                    it.copy(
                        filteringSelected = 2,
                        filteringDetectionOptions = it.filteringDetectionOtherOptions,
                        delayOnValue = 5000,
                        delayOnRawValue = "5000",
                        upThrValue = 60,
                        upThrRawValue = "60",
                        downThrValue = 30,
                        downThrRawValue = "30",
                    )
                }
            }

            9 -> {
                _settingsUiState.update {
                    it.copy(
                        filteringSelected = 2,
                        filteringDetectionOptions = it.filteringDetectionOtherOptions,
                        delayOnValue = 5000,
                        delayOnRawValue = "5000",
                        delayOffValue = 15000,
                        delayOffRawValue = "15000",
                        upThrValue = 15,
                        upThrRawValue = "15",
                    )
                }
            }

            10 -> {
                _settingsUiState.update {
                    it.copy(
                        filteringSelected = 2,
                        filteringDetectionOptions = it.filteringDetectionOtherOptions,
                        delayOnValue = 5000,
                        delayOnRawValue = "5000",
                        delayOffValue = 5000,
                        delayOffRawValue = "5000",
                        upThrValue = 60,
                        upThrRawValue = "60",
                        downThrValue = 30,
                        downThrRawValue = "30",
                    )
                }
            }

            // Only this mode sets max RPM, and saveSettingsV1 writes bytes 5 and 6 only for mode
            // 32.
            32 -> {
                _settingsUiState.update {
                    it.copy(
                        filteringSelected = 2,
                        filteringDetectionOptions = it.filteringDetectionOtherOptions,
                        delayOnValue = 250,
                        delayOnRawValue = "250",
                        upThrValue = 1200,
                        upThrRawValue = "1200",
                        downThrValue = 800,
                        downThrRawValue = "800",
                        rpmMaxValue = 5800,
                        rpmMaxRawValue = "5800",
                    )
                }
            }

            else -> {
                // Any other mode, mode 0 included, only resets filtering to 0 with the rotation
                // options and keeps the other values.
                _settingsUiState.update {
                    it.copy(
                        filteringSelected = 0,
                        filteringDetectionOptions = it.filteringDetectionRotationOptions,
                    )
                }
            }
        }

        // Set after the defaults and before checkFieldsEnable, which decides from
        // detectionModeSelected and would otherwise use the previous mode.
        _settingsUiState.update {
            it.copy(
                detectionModeSelected = value,
            )
        }
        checkFieldsEnable()
    }

    fun onDetectionModeExpandedChanged(isExpanded: Boolean) {
        _settingsUiState.update {
            it.copy(
                isDetectionModeExpanded = isExpanded,
            )
        }
    }

    fun onFilteringExpandedChanged(isExpanded: Boolean) {
        _settingsUiState.update {
            it.copy(
                isFilteringExpanded = isExpanded,
            )
        }
    }

    fun onFilteringSelectedChanged(value: Int) {
        _settingsUiState.update {
            it.copy(
                filteringSelected = value,
            )
        }
    }

    fun onAdvIntervalValueChanged(value: Int) {
        _settingsUiState.update {
            it.copy(
                advIntervalValue = value,
            )
        }
    }

    fun onUpThrValueChanged(value: Int) {
        _settingsUiState.update {
            it.copy(
                upThrValue = value,
            )
        }
    }

    /**
     * The raw text and the numeric value are separate fields, so callers update each one; only the
     * numeric value is saved.
     */
    fun setUpThrRawValue(value: String) {
        _settingsUiState.update { it.copy(upThrRawValue = value) }
    }

    fun onDownThrValueChanged(value: Int) {
        _settingsUiState.update {
            it.copy(
                downThrValue = value,
            )
        }
    }

    fun setDownThrRawValue(value: String) {
        _settingsUiState.update { it.copy(downThrRawValue = value) }
    }

    fun setRpmMaxRawValue(value: String) {
        _settingsUiState.update { it.copy(rpmMaxRawValue = value) }
    }

    fun onRpmMaxValueChanged(value: Int) {
        _settingsUiState.update {
            it.copy(
                rpmMaxValue = value,
            )
        }
    }

    fun onDelayOnValueChanged(value: Int) {
        _settingsUiState.update {
            it.copy(
                delayOnValue = value,
            )
        }
    }

    fun setDelayOnRawValue(value: String) {
        _settingsUiState.update { it.copy(delayOnRawValue = value) }
    }

    fun onDelayOffValueChanged(value: Int) {
        _settingsUiState.update {
            it.copy(
                delayOffValue = value,
            )
        }
    }

    fun setDelayOffRawValue(value: String) {
        _settingsUiState.update { it.copy(delayOffRawValue = value) }
    }

    /**
     * With the cached settings removed, readData requests them again, and both save paths return
     * without writing until new data arrives.
     */
    fun clearSettingsData()  {
        bleDeviceConnection?.removeCharacteristicData(SensorsCharacteristicsUuidService.BAS_SETTINGS.uuid)
        bleDeviceConnection?.removeCharacteristicData(SensorsCharacteristicsUuidService.BAS_SETTINGS_V2.uuid)
    }

    /**
     * Writes only bytes 0 to 2 of the cached V2 settings and keeps every other byte as read.
     */
    private fun saveSettingsV2() {
        val settingsData: ByteArray? =
            bleDeviceConnection?.characteristicData?.value?.get(SensorsCharacteristicsUuidService.BAS_SETTINGS_V2.uuid)

        if (settingsData == null) {
            if (AppInfoService.isDebug)
                Log.e(AppInfoService.applicationId, "[BAS_SETTINGS_V2] Received data is null")
            return
        }

        // Data shorter than 60 bytes is rejected, so a short or partial read is never written
        // back.
        if (settingsData.size < 60) { // Check if data is too short
            if (AppInfoService.isDebug)
                Log.e(AppInfoService.applicationId, "[BAS_SETTINGS_V2] Received data is too small")
            return
        }

        val settingsUpdatedData = settingsData.copyOf()

        // toByte keeps the low 8 bits, so an interval of 300 would be sent as 44.
        settingsUpdatedData[0] = settingsUiState.value.advIntervalValue.toByte() // BYTE 0: ADVERTISING INTERVAL
        settingsUpdatedData[1] = settingsUiState.value.advPowerSelected.toByte() // BYTE 1: ADVERTISING POWER
        settingsUpdatedData[2] = settingsUiState.value.advProtocolSelected.toByte() // BYTE 2: ADVERTISING PROTOCOL

        bleDeviceConnection?.writeCharacteristic(
            SensorsCharacteristicsUuidService.BAS_SETTINGS_V2.uuid,
            settingsUpdatedData,
        )
    }

    /**
     * Rebuilds the BAS_SETTINGS bytes from the form on top of the cached copy and always rewrites
     * the password bytes with lastPassword.
     */
    private fun saveSettingsV1() {
        val settingsData: ByteArray? =
            bleDeviceConnection?.characteristicData?.value?.get(SensorsCharacteristicsUuidService.BAS_SETTINGS.uuid)

        if (settingsData == null) {
            if (AppInfoService.isDebug)
                Log.e(AppInfoService.applicationId, "[BAS_SETTINGS] Received data is null")
            return
        }

        if (settingsData.size < 32) { // Check if data is too short
            if (AppInfoService.isDebug)
                Log.e(AppInfoService.applicationId, "[BAS_SETTINGS] Received data is too small")
            return
        }

        val settingsUpdatedData = settingsData.copyOf()

        // If neither auth nor confirmLastPassword has set lastPassword, it is empty, its size is 0
        // and the save returns without writing.
        val newPasswordBytes = lastPassword.toByteArray(Charsets.UTF_8) // Convert password to bytes

        if (newPasswordBytes.size != 8) {  // Check if new password is 8 bytes
            if (AppInfoService.isDebug)
                Log.e(AppInfoService.applicationId, "[BAS_SETTINGS] New password must be exactly 8 bytes")
            return
        }

        // Replace the password (bytes 14 - 21)
        for (i in 14 until 22) {
            settingsUpdatedData[i] = newPasswordBytes[i - 14]
        }

        // BYTE 13: PROTOCOL
        settingsUpdatedData[13] = settingsUiState.value.protocolSelected.toByte()

        // BYTE 0: DETECTION MODE
        settingsUpdatedData[0] = settingsUiState.value.detectionModeSelected.toByte()

        // BYTE 11: FILTERING
        settingsUpdatedData[11] = settingsUiState.value.filteringSelected.toByte()

        // BYTES 7 - 8: DELAY FOR INTERRUPT ON
        val delayOnValue = settingsUiState.value.delayOnValue

        // Little-endian 16 bits: 5000 is 0x1388, so byte 7 gets 0x88 and byte 8 gets 0x13; toShort
        // keeps the low 16 bits, so 70000 would be sent as 4464.
        val delayOnBytes =
            ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(delayOnValue.toShort()).array()

        for (i in 7 until 9) {
            settingsUpdatedData[i] = delayOnBytes[i - 7]
        }

        // BYTES 9 - 10: DELAY FOR INTERRUPT OFF
        val delayOffValue = settingsUiState.value.delayOffValue

        val delayOffBytes =
            ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(delayOffValue.toShort()).array()

        for (i in 9 until 11) {
            settingsUpdatedData[i] = delayOffBytes[i - 9]
        }

        // BYTES 1 - 2: UP THRESHOLD
        val upThreshold =  settingsUiState.value.upThrValue

        val upThresholdBytes =
            ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(upThreshold.toShort()).array()

        for (i in 1 until 3) {
            settingsUpdatedData[i] = upThresholdBytes[i - 1]
        }

        // BYTES 3 - 4: DOWN THRESHOLD
        val downThreshold =  settingsUiState.value.downThrValue

        val downThresholdBytes =
            ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(downThreshold.toShort()).array()

        for (i in 3 until 5) {
            settingsUpdatedData[i] = downThresholdBytes[i - 3]
        }

        // BYTES 5 - 6: MAX RPM
        if (settingsUiState.value.detectionModeSelected == 32) {
            val rpmMaxValue = settingsUiState.value.rpmMaxValue

            val rpmMaxBytes =
                ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(rpmMaxValue.toShort())
                    .array()

            for (i in 5 until 7) {
                settingsUpdatedData[i] = rpmMaxBytes[i - 5]
            }
        }

        // The write uses the rebuilt copy; the cached bytes change only if the sensor's data
        // arrives again.
        bleDeviceConnection?.writeCharacteristic(
            SensorsCharacteristicsUuidService.BAS_SETTINGS.uuid,
            settingsUpdatedData,
        )
    }

    /**
     * Internal mutable fields that start at 0, one per characteristic read in readData, so code in
     * the same module can change them.
     */
    internal var dataHash: Int = 0
    internal var infoHash: Int = 0
    internal var settingsHash: Int = 0
    internal var settingsV2Hash: Int = 0
    internal var sensorBatteryInformationServiceHash: Int = 0
    internal var sensorFirmwareRevisionHash: Int = 0
    /**
     * Starts false for each view model instance.
     */
    internal var isAnalyticsDataSent = false

    /**
     * Starts the base connection lifecycle, then collects data and write status in separate
     * coroutines so both run at once; if bleDeviceConnection is null at that moment, nothing is
     * collected, and both coroutines end when viewModelScope is cancelled.
     */
    override fun collectData() {
        collectConnectionLifecycle()
        viewModelScope.launch {
            bleDeviceConnection?.characteristicData?.collect(BasDataFlowCollector(this@BasSharedViewModel))
        }
        viewModelScope.launch {
            bleDeviceConnection?.characteristicWriteStatus?.collect(WriteStatusFlowCollector(this@BasSharedViewModel))
        }
    }

    // Enables only the settings fields used by the selected detection mode
    private fun checkFieldsEnable() {
        // Enables only the fields that a mode uses: modes 4 and 5 allow delay on and the up
        // threshold, and mode 0 or any unlisted mode falls to the else branch, which disables
        // every field.
        when (settingsUiState.value.detectionModeSelected) {
            4, 5 -> {
                _settingsUiState.update {
                    it.copy(
                        isFilteringEnabled = false,
                        isDelayOnEnabled = true,
                        isDelayOffEnabled = false,
                        isUpThrEnabled = true,
                        isDownThrEnabled = false,
                    )
                }
            }

            6 -> {
                _settingsUiState.update {
                    it.copy(
                        isFilteringEnabled = true,
                        isDelayOnEnabled = true,
                        isDelayOffEnabled = false,
                        isUpThrEnabled = true,
                        isDownThrEnabled = true,
                    )
                }
            }

            9 -> {
                _settingsUiState.update {
                    it.copy(
                        isFilteringEnabled = true,
                        isDelayOnEnabled = true,
                        isDelayOffEnabled = true,
                        isUpThrEnabled = true,
                        isDownThrEnabled = false,
                    )
                }
            }

            10, 32 -> {
                _settingsUiState.update {
                    it.copy(
                        isFilteringEnabled = true,
                        isDelayOnEnabled = true,
                        isDelayOffEnabled = true,
                        isUpThrEnabled = true,
                        isDownThrEnabled = true,
                    )
                }
            }

            else -> {
                _settingsUiState.update {
                    it.copy(
                        isFilteringEnabled = false,
                        isDelayOnEnabled = false,
                        isDelayOffEnabled = false,
                        isUpThrEnabled = false,
                        isDownThrEnabled = false,
                    )
                }
            }
        }
    }
}
