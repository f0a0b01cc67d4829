/*
 * Turns one sensor's BLE characteristic stream into UI state and writes edited settings, passwords
 * and commands back to the sensor. collectData starts two collectors. One parses each changed
 * characteristic array into _sharedUiState, and the other maps write acknowledgements to status
 * flags that the UI later resets with the clear methods. readData must fill the connection's
 * characteristic cache first, because changePassword and saveSettings patch copies of the cached
 * settings arrays rather than building them from scratch. Edits live in _settingsUiState, which
 * readSettings seeds from the shared state, and firmwareUiState is a read-only projection of the
 * shared state.
 */
package com.gardato.arnavisensorconfigurator.sharedModel

import android.app.Application
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.gardato.arnavisensorconfigurator.compose.firmware.FirmwareUiState
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.data.StatisticBtsData
import com.gardato.arnavisensorconfigurator.parser.BtsSensorParser
import com.gardato.arnavisensorconfigurator.service.AnalyticsDataService
import com.gardato.arnavisensorconfigurator.service.AppInfoService
import com.gardato.arnavisensorconfigurator.service.SensorCharacteristicsRegistry
import com.gardato.arnavisensorconfigurator.service.SensorsCharacteristicsUuidService
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.state.BtsSensorSettingsViewState
import com.gardato.arnavisensorconfigurator.state.BtsSensorSharedState
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Passes the BTS characteristic registry entry and the "BTS_OTA" tag to the base class, which also
 * supplies the bleDeviceConnection used throughout.
 */
class BtsSharedViewModel(
    private val application: Application,
) : BaseSensorSharedViewModel<BtsSensorSharedState>(
        application = application,
        characteristics = SensorCharacteristicsRegistry.BTS,
        otaLogTag = "BTS_OTA",
    ) {
    /**
     * Overrides the base property, so any base-class access to _sharedUiState reaches this same
     * flow.
     */
    override val _sharedUiState = MutableStateFlow(BtsSensorSharedState())
    val sharedUiState: StateFlow<BtsSensorSharedState> = _sharedUiState.asStateFlow()

    /**
     * Holds the user's unsaved edits. saveSettingsV1 and saveSettingsV2 read from here, never from
     * sharedUiState, so readSettings should seed it first or default values get written.
     */
    private val _settingsUiState = MutableStateFlow(BtsSensorSettingsViewState())
    val settingsUiState: StateFlow<BtsSensorSettingsViewState> = _settingsUiState.asStateFlow()

    /**
     * Rebuilt on every shared-state change and started eagerly, so it holds a current value even
     * before the firmware screen collects it.
     */
    val firmwareUiState: StateFlow<FirmwareUiState> =
        sharedUiState
            .map { uiState ->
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
                initialValue = FirmwareUiState(),
            )

    /**
     * Last-seen hashCode per characteristic, starting at 0. ByteArray.hashCode is identity-based
     * on the JVM, so a block reruns whenever a new array instance arrives, even with equal bytes,
     * and is skipped only when the same instance is seen again.
     */
    private var dataHash = 0
    private var infoHash = 0
    private var settingsHash = 0
    private var sensorFirmwareRevisionHash = 0
    private var sensorBatteryInformationServiceHash = 0
    /**
     * Set only once the first complete analytics snapshot is sent, and nothing here resets it, so
     * at most one snapshot is sent per view model.
     */
    private var isAnalyticsDataSent = false
    /**
     * Password from the last auth call. saveSettingsV1 writes it back into settings bytes 14..21,
     * so it must be exactly 8 UTF-8 bytes or the save is dropped.
     */
    private var lastPassword = String()
    /**
     * Password staged by changePassword until confirmLastPassword promotes it to lastPassword.
     */
    private var lastEnteredPassword = String()
    /**
     * Matches strings of hex digits only, including the empty string. It checks characters, not
     * the 32-character length that saveSettingsV2 requires.
     */
    val iBeaconUuidRegex = Regex("^[0-9a-fA-F]*$")

    /**
     * If bleDeviceConnection is null when a collector starts, the safe calls end that collector at
     * once and nothing is collected from it.
     */
    override fun collectData() {
        collectConnectionLifecycle()

        viewModelScope.launch {
            // Each emission is the whole map of cached arrays, so every block below runs on each
            // emission and relies on its hash check to skip arrays it already handled.
            bleDeviceConnection?.characteristicData?.collect { characteristicData ->

                // Handle OTA characteristic
                characteristicData[SensorsCharacteristicsUuidService.OTA_CHARACTERISTIC.uuid]?.let { otaStatusData ->
                    handleOtaResponse(otaStatusData)
                }

                // Handle Firmware Revision
                characteristicData[SensorsCharacteristicsUuidService.SENSOR_FIRMWARE_REVISION.uuid]?.let { sensorFirmwareRevisionData ->
                    if (sensorFirmwareRevisionHash != sensorFirmwareRevisionData.hashCode()) {
                        sensorFirmwareRevisionHash = sensorFirmwareRevisionData.hashCode()
                        _sharedUiState.update { currentState ->
                            currentState.copy(
                                sensorFwValue = getFw(sensorFirmwareRevisionData),
                            )
                        }
                    }
                }

                // Handle BTS data
                characteristicData[SensorsCharacteristicsUuidService.BTS_DATA.uuid]?.let { btsData ->
                    // data
                    if (dataHash != btsData.hashCode()) {
                        dataHash = btsData.hashCode()
                        val termData = BtsSensorParser.getDataTempValue(btsData)
                        // Divides the raw reading by 128, e.g. a raw 3200 gives 25.0.
                        setTermIndicatorValue(termData / 128.0)

                        // isDataReceived is one of the three flags the analytics check at the end
                        // of this emission waits for.
                        _sharedUiState.update { currentState ->
                            currentState.copy(
                                isDataReceived = true,
                                wireValue = BtsSensorParser.getDataWireValue(btsData),
                            )
                        }
                    }
                }

                // Handle BTS settings v2
                characteristicData[SensorsCharacteristicsUuidService.BTS_SETTINGS_V2.uuid]?.let { btsSettingsData ->
                    // settings v2
                    if (settingsHash != btsSettingsData.hashCode()) {
                        // settingsHash is shared with the v1 block below, so this check compares
                        // against whichever settings array was handled last.
                        settingsHash = btsSettingsData.hashCode()
                        _sharedUiState.update { currentState ->
                            currentState.copy(
                                advPowerValue = BtsSensorParser.getSettingsV2AdvPowerValue(btsSettingsData),
                                advIntervalValue = BtsSensorParser.getSettingsV2AdvIntervalValue(btsSettingsData),
                                advProtocolValue = BtsSensorParser.getSettingsV2AdvProtocolValue(btsSettingsData),
                                iBeaconMajorGroup = BtsSensorParser.getIBeaconMajorGroupValue(btsSettingsData),
                                iBeaconMinorGroup = BtsSensorParser.getIBeaconMinorGroupValue(btsSettingsData),
                                iBeaconUuid = BtsSensorParser.getIBeaconUuidValue(btsSettingsData),
                            )
                        }
                    }
                }

                // Handle BTS settings v1
                characteristicData[SensorsCharacteristicsUuidService.BTS_SETTINGS.uuid]?.let { btsSettingsData ->
                    // settings v1
                    if (settingsHash != btsSettingsData.hashCode()) {
                        // Compared against the same settingsHash the v2 block may have just set,
                        // so with both arrays present the two blocks see each other's hash rather
                        // than their own previous one.
                        settingsHash = btsSettingsData.hashCode()
                        // Only this v1 block sets isSettingsReceived, so analytics waits for v1
                        // settings even on sensors that also expose v2.
                        _sharedUiState.update { currentState ->
                            currentState.copy(
                                isSettingsReceived = true,
                                protocolValue = BtsSensorParser.getSettingsOpenFlagValue(btsSettingsData),
                            )
                        }
                    }
                }

                // Handle Battery Information
                characteristicData[SensorsCharacteristicsUuidService.SENSOR_BATTERY_INFORMATION_SERVICE.uuid]?.let { batteryData ->
                    if (sensorBatteryInformationServiceHash != batteryData.hashCode()) {
                        sensorBatteryInformationServiceHash = batteryData.hashCode()
                        // Reads the first byte as a signed value, so the array must not be empty;
                        // a byte of 100 gives 100.
                        val batVal = batteryData[0].toInt()
                        _sharedUiState.update { currentState ->
                            currentState.copy(
                                sensorBatPercentValue = batVal,
                                sensorBatIcon = UtilsService.getBatIconByValue(batVal),
                            )
                        }
                    }
                }

                // Handle BTS info
                characteristicData[SensorsCharacteristicsUuidService.BTS_INFO.uuid]?.let { btsInfoData ->
                    if (infoHash == btsInfoData.hashCode()) return@let

                    infoHash = btsInfoData.hashCode()
                    // The info array carries a raw battery value, which is converted to a percent
                    // and then to an icon. sensorBatValue keeps the raw value for analytics.
                    val batValForCurrent = BtsSensorParser.getInfoBatValue(btsInfoData)
                    val batPercentage = UtilsService.getBatPercentByValue(batValForCurrent)
                    val batIcon = UtilsService.getBatIconByValue(batPercentage)

                    // Battery level from info is used only when the sensor has no battery service
                    if (bleDeviceConnection
                            ?.isCharacteristicExist(SensorsCharacteristicsUuidService.SENSOR_BATTERY_INFORMATION_SERVICE.uuid) == false
                    ) {
                        // A null connection yields null rather than false, so in that case the
                        // battery percent is not overwritten.
                        _sharedUiState.update { currentState ->
                            currentState.copy(
                                sensorBatPercentValue = batPercentage,
                                sensorBatIcon = batIcon,
                            )
                        }
                    }

                    // Sets isInfoReceived, the last of the three analytics flags, alongside the
                    // counters parsed from the same array.
                    _sharedUiState.update { currentState ->
                        currentState.copy(
                            isInfoReceived = true,
                            sensorBatValue = batValForCurrent,
                            termType = BtsSensorParser.getInfoTermTypeValue(btsInfoData),
                            authsCount = BtsSensorParser.getInfoAuthsValue(btsInfoData),
                            connectionsCount = BtsSensorParser.getInfoConnectionsValue(btsInfoData),
                            restartsCount = BtsSensorParser.getInfoRestartsValue(btsInfoData),
                            counterValue = BtsSensorParser.getInfoCounterValue(btsInfoData),
                            errorValue = BtsSensorParser.getErrorValue(btsInfoData),
                            workTime = BtsSensorParser.getInfoWorkTimeValue(btsInfoData),
                        )
                    }
                }

                // Send analytics data
                if (!isAnalyticsDataSent &&
                    sharedUiState.value.isInfoReceived == true &&
                    sharedUiState.value.isSettingsReceived == true &&
                    sharedUiState.value.isDataReceived == true
                ) {
                    // The flag is set before the launch, so later emissions cannot queue a second
                    // send while this one is pending.
                    isAnalyticsDataSent = true
                    // Runs in a standalone IO scope rather than viewModelScope, so clearing the
                    // view model does not cancel it. Fields are read from sharedUiState.value when
                    // the coroutine runs, which may be newer than the state that passed the check.
                    CoroutineScope(Dispatchers.IO).launch {
                        AnalyticsDataService.sendSensorBtsData(
                            StatisticBtsData(
                                mac = sharedUiState.value.sensorAddress,
                                bat = sharedUiState.value.sensorBatValue,
                                fw = sharedUiState.value.sensorFwValue,
                                protocolFlag = sharedUiState.value.protocolValue,
                                temp = sharedUiState.value.termValue,
                                workTime = sharedUiState.value.workTime,
                                resetCount = sharedUiState.value.restartsCount,
                                connectionsCount = sharedUiState.value.connectionsCount,
                                passwordsCount = sharedUiState.value.authsCount,
                                rawCounter = sharedUiState.value.counterValue,
                                error = sharedUiState.value.errorValue,
                            ),
                        )
                    }
                }
            }
        }

        // Monitor write status responses
        viewModelScope.launch {
            // Maps each write acknowledgement, matched by characteristic uuid, to a nullable
            // status flag in the shared state.
            bleDeviceConnection?.characteristicWriteStatus?.collect { characteristicWriteStatus ->
                characteristicWriteStatus.uuid?.let {
                    when (it) {
                        SensorsCharacteristicsUuidService.BTS_PASSWORD.uuid -> {
                            // Both fields take the same status. The UI resets the popup flag with
                            // clearPasswordConfirmedPopupStatus, while isPasswordConfirmed stays
                            // until clearPasswordConfirmedOnDisconnect.
                            _sharedUiState.update { currentState ->
                                currentState.copy(
                                    isPasswordConfirmed = characteristicWriteStatus.status,
                                    passwordConfirmedPopupStatus = characteristicWriteStatus.status,
                                )
                            }
                        }

                        SensorsCharacteristicsUuidService.BTS_SETTINGS.uuid -> {
                            // Compared against true, so a null status counts as not successful.
                            if (true == characteristicWriteStatus.status) {
                                // Dropping both cached settings arrays lets readData fetch them
                                // again. Until they are back, saveSettings and changePassword
                                // return early because they find no cached data.
                                bleDeviceConnection?.removeCharacteristicData(SensorsCharacteristicsUuidService.BTS_SETTINGS.uuid)
                                bleDeviceConnection?.removeCharacteristicData(SensorsCharacteristicsUuidService.BTS_SETTINGS_V2.uuid)
                            }

                            _sharedUiState.update { currentState ->
                                currentState.copy(
                                    isSettingsUpdated = characteristicWriteStatus.status,
                                )
                            }
                        }

                        SensorsCharacteristicsUuidService.BTS_COMNMAND.uuid -> {
                            // Reports the outcome of writes to the command characteristic that do
                            // get a write status.
                            _sharedUiState.update { currentState ->
                                currentState.copy(isCommandSent = characteristicWriteStatus.status)
                            }
                        }
                    }

                    // Runs for every status with a uuid, including uuids not matched above, so the
                    // next acknowledgement starts from a cleared value.
                    bleDeviceConnection?.clearCharacteristicWriteStatus()
                }
            }
        }
    }

    override fun applySensorAddress(address: String) {
        _sharedUiState.update { currentState -> currentState.copy(sensorAddress = address) }
    }

    override fun applyConnectionState(state: BleDeviceConnectionState) {
        _sharedUiState.update { currentState -> currentState.copy(connectionState = state) }
    }

    override fun applyRequestServices(isRequestServices: Boolean) {
        _sharedUiState.update { currentState -> currentState.copy(isRequestServices = isRequestServices) }
    }

    override fun applySensorSig(value: Int) {
        _sharedUiState.update { currentState -> currentState.copy(sensorSigValue = value) }
    }

    /**
     * Only the confirmed flag is reset here; the popup status is left for the UI to clear.
     */
    override fun clearPasswordConfirmedOnDisconnect() {
        _sharedUiState.update { currentState -> currentState.copy(isPasswordConfirmed = null) }
    }

    /**
     * Writes the single byte 0x01 to the command characteristic without waiting for an
     * acknowledgement.
     */
    fun restartCommand() {
        val value = byteArrayOf(0x01)
        bleDeviceConnection?.writeCharacteristicWithoutResponse(SensorsCharacteristicsUuidService.BTS_COMNMAND.uuid, value)
    }

    /**
     * Patches the cached v1 settings array: the 8 password bytes go to indices 14..21, and every
     * other byte is written back unchanged. It needs a cached array of at least 32 bytes and a
     * password of exactly 8 UTF-8 bytes. "abcd1234" passes, while 8 characters that include one
     * two-byte character make 9 bytes and are rejected.
     */
    fun changePassword(password: String) {
        val receivedData = bleDeviceConnection?.characteristicData?.value?.get(SensorsCharacteristicsUuidService.BTS_SETTINGS.uuid) ?: let {
            if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "[BTS_SETTINGS] Received data is null")
            return
        }
        if (receivedData.size < 32) {
            if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "[BTS_SETTINGS] Received data is too small")
            return
        }

        val updatedData: ByteArray = receivedData.copyOf()
        val newPasswordData = password.toByteArray(Charsets.UTF_8)
        if (newPasswordData.size != 8) {
            if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "[BTS_SETTINGS] New password must be exactly 8 bytes")
            return
        }

        // Staged, not active: saveSettingsV1 keeps using lastPassword until confirmLastPassword
        // promotes this value.
        lastEnteredPassword = password

        // change password on receivedData
        for (i in 14..21) {
            updatedData[i] = newPasswordData[i - 14]
        }

        // The result arrives through the BTS_SETTINGS branch of the write-status collector, which
        // sets isSettingsUpdated.
        bleDeviceConnection?.writeCharacteristic(SensorsCharacteristicsUuidService.BTS_SETTINGS.uuid, updatedData)

        CoroutineScope(Dispatchers.IO).launch {
            // Sent on a standalone IO scope, so it runs whether or not the settings write
            // succeeds.
            AnalyticsDataService.sendSensorNewPassword(sharedUiState.value.sensorAddress, password)
        }
    }

    /**
     * v1 is written first, and v2 only after readData has found the v2 characteristic. Each write
     * returns early on its own if its cached array is missing or too short.
     */
    fun saveSettings() {
        saveSettingsV1()

        if (sharedUiState.value.isSettingsV2Supported) {
            saveSettingsV2()
        }
    }

    fun readSettings() {
        // Copies the sensor's current values into the editable state; the raw string fields mirror
        // the numbers for text inputs, e.g. a major group of 300 gives "300".
        _settingsUiState.update { currentState ->
            currentState.copy(
                protocolSelected = sharedUiState.value.protocolValue,
                advIntervalValue = sharedUiState.value.advIntervalValue,
                advPowerSelected = sharedUiState.value.advPowerValue,
                advProtocolSelected = sharedUiState.value.advProtocolValue,
                iBeaconUuid = sharedUiState.value.iBeaconUuid,
                iBeaconMajorGroup = sharedUiState.value.iBeaconMajorGroup,
                iBeaconMajorGroupRawValue = sharedUiState.value.iBeaconMajorGroup.toString(),
                iBeaconMinorGroup = sharedUiState.value.iBeaconMinorGroup,
                iBeaconMinorGroupRawValue = sharedUiState.value.iBeaconMinorGroup.toString(),
            )
        }
    }

    /**
     * Writes the password bytes as they are, with no length check, unlike changePassword.
     * lastPassword is stored before the result is known, and the outcome arrives as
     * isPasswordConfirmed.
     */
    fun auth(password: String) {
        lastPassword = password
        val value = password.toByteArray(Charsets.UTF_8)
        bleDeviceConnection?.writeCharacteristic(SensorsCharacteristicsUuidService.BTS_PASSWORD.uuid, value)
    }

    fun confirmLastPassword() {
        // Does nothing when nothing is staged, so a second call cannot blank lastPassword.
        if (lastEnteredPassword.isNotEmpty()) {
            lastPassword = lastEnteredPassword
            lastEnteredPassword = String()
        }
    }

    fun clearSettingsUpdatedFlag() {
        _sharedUiState.update { currentState ->
            currentState.copy(isSettingsUpdated = null)
        }
    }

    fun clearPasswordConfirmedPopupStatus() {
        _sharedUiState.update { currentState ->
            currentState.copy(
                passwordConfirmedPopupStatus = null,
            )
        }
    }

    fun refreshInfoData() {
        // Removing the cached info array lets readData read it again. The next array is a new
        // instance, so the infoHash check passes and isInfoReceived goes back to true.
        bleDeviceConnection?.removeCharacteristicData(SensorsCharacteristicsUuidService.BTS_INFO.uuid)
        _sharedUiState.update { currentState ->
            currentState.copy(isInfoReceived = false)
        }
    }

    fun clearCommandSentFlag() {
        _sharedUiState.update { currentState ->
            currentState.copy(isCommandSent = null)
        }
    }

    fun onProtocolSelectedChanged(selected: Int) {
        _settingsUiState.update { currentState -> currentState.copy(protocolSelected = selected) }
    }

    fun onProtocolExpandedChanged(expanded: Boolean) {
        _settingsUiState.update { currentState -> currentState.copy(protocolExpanded = expanded) }
    }

    fun onAdvPowerSelectedChanged(selected: Int) {
        _settingsUiState.update { currentState -> currentState.copy(advPowerSelected = selected) }
    }

    fun onAdvPowerExpandedChanged(expanded: Boolean) {
        _settingsUiState.update { currentState -> currentState.copy(advPowerExpanded = expanded) }
    }

    fun onAdvProtocolSelectedChanged(selected: Int) {
        _settingsUiState.update { currentState -> currentState.copy(advProtocolSelected = selected) }
    }

    fun onAdvProtocolExpandedChanged(expanded: Boolean) {
        _settingsUiState.update { currentState -> currentState.copy(advProtocolExpanded = expanded) }
    }

    fun onIBeaconMajorGroupValueChanged(value: Int) {
        _settingsUiState.update { currentState -> currentState.copy(iBeaconMajorGroup = value) }
    }

    fun setIBeaconMajorGroupRawValue(value: String) {
        // Limits only the length, e.g. "1234567" becomes "123456"; digits and range are not
        // checked here.
        val trimmed = if (value.length > 6) value.substring(0, 6) else value
        _settingsUiState.update { currentState ->
            currentState.copy(
                iBeaconMajorGroupRawValue = trimmed,
            )
        }
    }

    fun onIBeaconMinorGroupValueChanged(value: Int) {
        _settingsUiState.update { currentState -> currentState.copy(iBeaconMinorGroup = value) }
    }

    fun setIBeaconMinorGroupRawValue(value: String) {
        val trimmed = if (value.length > 6) value.substring(0, 6) else value
        _settingsUiState.update { currentState ->
            currentState.copy(
                iBeaconMinorGroupRawValue = trimmed,
            )
        }
    }

    fun setIBeaconUuid(value: String) {
        // Uppercased so the stored hex string has one case; the parse in saveSettingsV2 accepts
        // either case.
        _settingsUiState.update { currentState -> currentState.copy(iBeaconUuid = value.uppercase()) }
    }

    fun onAdvIntervalValueChanged(value: Int) {
        _settingsUiState.update { currentState -> currentState.copy(advIntervalValue = value) }
    }

    /**
     * Needs at least 60 cached bytes. Indices 0..2 take interval, power and advertising protocol,
     * and 32..59 take a 28-byte iBeacon block rebuilt from getIBeaconData. toByte keeps only the
     * low byte, so an interval of 300 would be written as 44.
     */
    private fun saveSettingsV2() {
        val receivedData =
            bleDeviceConnection?.characteristicData?.value?.get(SensorsCharacteristicsUuidService.BTS_SETTINGS_V2.uuid) ?: let {
                if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "[BTS_SETTINGS_V2] Received data is null")
                return
            }
        if (receivedData.size < 60) {
            if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "[BTS_SETTINGS_V2] Received data is too small")
            return
        }

        val updatedData: ByteArray = receivedData.copyOf()
        updatedData[0] = settingsUiState.value.advIntervalValue.toByte()
        updatedData[1] = settingsUiState.value.advPowerSelected.toByte()
        updatedData[2] = settingsUiState.value.advProtocolSelected.toByte()

        // --- iBeacon Data ---

        // [0..5] array item values
        // [26, -1, 76, 0, 2, 21]
        val iBeaconData = BtsSensorParser.getIBeaconData(updatedData)
        // If the parser returns null, only bytes 0..2 change and the rest of the array is written
        // back as it was read.
        if (iBeaconData != null) {
            iBeaconData[0] = 26
            iBeaconData[1] = -1
            iBeaconData[2] = 76
            iBeaconData[3] = 0
            iBeaconData[4] = 2
            iBeaconData[5] = 21

            // 'Group ID' (Major) is a 2-byte value - convert to big-endian bytes
            val majorGroupId =
                ByteBuffer
                    .allocate(2)
                    .order(ByteOrder.BIG_ENDIAN)
                    .putShort(settingsUiState.value.iBeaconMajorGroup.toShort())
                    .array()
            // [22..23] array item values = majorGroupId
            for (i in 22..23) {
                // For example, a major group of 300 becomes bytes 0x01 0x2C. Values up to 65535
                // keep their two low bytes despite toShort, so 65535 gives 0xFF 0xFF.
                iBeaconData[i] = majorGroupId[i - 22]
            }

            // 'Device ID' (Minor) is a 2-byte value - convert to big-endian bytes
            val minorDeviceId =
                ByteBuffer
                    .allocate(2)
                    .order(ByteOrder.BIG_ENDIAN)
                    .putShort(settingsUiState.value.iBeaconMinorGroup.toShort())
                    .array()
            // [24..25] array item values = minorDeviceId
            for (i in 24..25) {
                // Same big-endian layout as the major group, e.g. a minor group of 1 gives 0x00
                // 0x01.
                iBeaconData[i] = minorDeviceId[i - 24]
            }

            // Check iBeacon UUID
            if (settingsUiState.value.iBeaconUuid.length != 32) {
                // A wrong length only logs. Block bytes 6..21 keep the values getIBeaconData
                // returned, and the rest of the settings are still saved.
                if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "[BTS_SETTINGS_V2] iBeacon UUID must be exactly 32 characters")
            } else {
                // Each pair of hex digits becomes one byte, e.g. "0A" gives 10 and "FF" gives -1,
                // so 32 characters yield the 16 bytes for 6..21. A pair that is not hex makes
                // toInt(16) throw.
                val iBeaconUuidBytes =
                    settingsUiState.value.iBeaconUuid
                        .chunked(2)
                        .map { it.toInt(16).toByte() }
                        .toByteArray()
                for (i in 6..21) {
                    iBeaconData[i] = iBeaconUuidBytes[i - 6]
                }
            }

            // [26 ..27] array item values
            // [-60, 0]
            iBeaconData[26] = -60
            iBeaconData[27] = 0

            // Update iBeacon Data
            for (i in 32..59) {
                // Copies block indices 0..27 to settings indices 32..59; this is why 60 bytes are
                // required.
                updatedData[i] = iBeaconData[i - 32]
            }
        }

        // The acknowledgement for this uuid is not matched in the write-status collector, so no
        // flag reports this write.
        bleDeviceConnection?.writeCharacteristic(
            SensorsCharacteristicsUuidService.BTS_SETTINGS_V2.uuid,
            updatedData,
        )
    }

    /**
     * Rebuilds the v1 array from the cache with lastPassword at 14..21 and the selected protocol
     * at 13. If lastPassword is not exactly 8 UTF-8 bytes, for example because auth was never
     * called, nothing is written and only a debug log shows why.
     */
    private fun saveSettingsV1() {
        val receivedData =
            bleDeviceConnection?.characteristicData?.value?.get(SensorsCharacteristicsUuidService.BTS_SETTINGS.uuid) ?: let {
                if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "[BTS_SETTINGS] Received data is null")
                return
            }
        if (receivedData.size < 32) {
            if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "[BTS_SETTINGS] Received data is too small")
            return
        }

        val updatedData: ByteArray = receivedData.copyOf()
        val newPasswordData = lastPassword.toByteArray(Charsets.UTF_8)
        if (newPasswordData.size != 8) {
            if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "[BTS_SETTINGS] New password must be exactly 8 bytes")
            return
        }

        // change password on receivedData
        for (i in 14..21) {
            updatedData[i] = newPasswordData[i - 14]
        }

        // change protocol on receivedData
        val selectedProtocol = settingsUiState.value.protocolSelected.toByte()
        // toByte keeps only the low byte of the selected index.
        updatedData[13] = selectedProtocol

        bleDeviceConnection?.writeCharacteristic(
            SensorsCharacteristicsUuidService.BTS_SETTINGS.uuid,
            updatedData,
        )
    }

    /**
     * Clamping affects only the indicator height. termValue keeps the unclamped reading, e.g. 85.0
     * is stored as 85.0 while the height uses 70.0.
     */
    private fun setTermIndicatorValue(value: Double) {
        var termValue = value
        if (value > 70) termValue = 70.0
        if (value < -40) termValue = -40.0
        val yValue = UtilsService.mapValue(termValue, -40.0, 70.0, 260.0, 12.0)

        _sharedUiState.update { currentState ->
            currentState.copy(termValue = value, termIndicatorHeight = yValue)
        }
    }

    /**
     * For each listed characteristic not yet cached, blocks the calling thread and retries the
     * read every 500 ms until it succeeds or OTA firmware mode starts. With no connection,
     * containsKey gives null rather than false, so nothing is read.
     */
    override fun readData() {
        val characteristicsToRead =
            listOf(
                SensorsCharacteristicsUuidService.BTS_DATA,
                SensorsCharacteristicsUuidService.BTS_SETTINGS,
                SensorsCharacteristicsUuidService.BTS_SETTINGS_V2,
                SensorsCharacteristicsUuidService.BTS_INFO,
                SensorsCharacteristicsUuidService.SENSOR_FIRMWARE_REVISION,
                SensorsCharacteristicsUuidService.SENSOR_BATTERY_INFORMATION_SERVICE,
            )

        for (characteristic in characteristicsToRead) {
            if (bleDeviceConnection?.characteristicData?.value?.containsKey(characteristic.uuid) == false) {
                runBlocking {
                    // The OTA check lets the loop stop when the sensor enters firmware mode
                    // instead of retrying the read.
                    while (!sharedUiState.value.ota.isOTAFirmwareMode &&
                        bleDeviceConnection?.readSingleCharacteristic(characteristic.uuid) == false
                    ) {
                        delay(500)
                    }
                }
            }
        }

        // Runs after the reads, so saveSettings writes v2 only once the sensor has been found to
        // expose it; nothing in this class clears the flag again.
        bleDeviceConnection?.isCharacteristicExist(SensorsCharacteristicsUuidService.BTS_SETTINGS_V2.uuid)?.let {
            if (it) {
                enableSettingsV2()
            }
        }
    }

    private fun enableSettingsV2() {
        _sharedUiState.update { currentState ->
            currentState.copy(isSettingsV2Supported = true)
        }
    }
}
