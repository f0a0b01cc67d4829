/*
 * Drives the configuration screens of one sensor over BLE. It turns cached characteristic bytes
 * from bleDeviceConnection into BgsSensorSharedState, and turns user edits held in
 * BgsSensorSettingsViewState back into settings writes. collectData starts two collectors: one
 * parses each emitted characteristic map, the other reacts to write results. readData requests
 * every characteristic that is still missing. Edits flow from readSettings, which copies sensor
 * values into the editable state, through the setters to saveSettings, which patches the cached
 * settings blocks and writes them back. Passwords pass through auth or changePassword and
 * confirmLastPassword, and the stored password is put back into every settings V1 write.
 */
package com.gardato.arnavisensorconfigurator.sharedModel

import android.app.Application
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.gardato.arnavisensorconfigurator.compose.firmware.FirmwareUiState
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.data.StatisticBgsData
import com.gardato.arnavisensorconfigurator.parser.BgsSensorParser
import com.gardato.arnavisensorconfigurator.service.AnalyticsDataService
import com.gardato.arnavisensorconfigurator.service.AppInfoService
import com.gardato.arnavisensorconfigurator.service.SensorCharacteristicsRegistry
import com.gardato.arnavisensorconfigurator.service.SensorsCharacteristicsUuidService
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.state.BgsSensorSettingsViewState
import com.gardato.arnavisensorconfigurator.state.BgsSensorSharedState
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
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
 * Hands the base class the BGS characteristic registry and the "BGS_OTA" tag; the override members
 * below supply its sensor-specific parts.
 */
class BgsSharedViewModel(private val application: Application) :
    BaseSensorSharedViewModel<BgsSensorSharedState>(application,SensorCharacteristicsRegistry.BGS,"BGS_OTA"){

    /**
     * Override of the base class's state flow. Every parse result and write result below lands
     * here, and sharedUiState exposes it read-only.
     */
    override val _sharedUiState = MutableStateFlow(BgsSensorSharedState())
    val sharedUiState: StateFlow<BgsSensorSharedState> = _sharedUiState.asStateFlow()

    /**
     * Editable copy of the settings the user changes before saving. The collectors never touch it,
     * so incoming sensor data does not overwrite edits in progress; only readSettings reseeds it.
     */
    private val _settingsUiState = MutableStateFlow(BgsSensorSettingsViewState())
    val settingsUiState: StateFlow<BgsSensorSettingsViewState> = _settingsUiState.asStateFlow()
    /**
     * Password from changePassword waiting for confirmLastPassword; lastPassword is the one sent
     * by auth and embedded in settings V1 writes.
     */
    private var lastEnteredPassword = ""
    private var lastPassword = ""
    /**
     * Last seen hashCode per characteristic. ByteArray.hashCode is identity-based on the JVM, so
     * an update is skipped only when the same array instance comes back in a later emission of the
     * map.
     */
    private var dataHash = 0
    private var infoHash = 0
    private var settingsHash = 0
    private var settingsV2Hash = 0
    private var sensorBatteryInformationServiceHash = 0
    private var sensorFirmwareRevisionHash = 0
    /**
     * Set once the analytics report is launched. Nothing in this class clears it, so the report
     * goes out at most once per instance.
     */
    private var isAnalyticsDataSent = false

    /**
     * Projects the shared state onto the firmware screen's fields. It starts eagerly in
     * viewModelScope so it tracks sharedUiState from construction, and shows an empty
     * FirmwareUiState until the first mapping.
     */
    val firmwareUiState: StateFlow<FirmwareUiState> =
        sharedUiState.map { state ->
            FirmwareUiState(
                connectionState = state.connectionState,
                isRequestServices = state.isRequestServices,
                sensorAddress = state.sensorAddress,
                sensorFwValue = state.sensorFwValue,

                isOTAFirmwareLoading = state.ota.isOTAFirmwareLoading,
                OTAChipType = state.ota.OTAChipType,
                OTAImageType = state.ota.OTAImageType,
                OTACurrentCommand = state.ota.OTACurrentCommand,
                OTAFirmwareLoadingProgress = state.ota.OTAFirmwareLoadingProgress,
                OTAErrorMessage = state.ota.OTAErrorMessage,
                isCommandSent = state.isCommandSent
            )
        }.stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            FirmwareUiState()
        )

    /**
     * Writes V1 first, then V2 only when readData found the V2 characteristic; each step returns
     * silently if its cached block is missing or short. Dropping the cached info block and
     * isInfoReceived afterwards marks the info data as pending until it is read again.
     */
    fun saveSettings() {
        saveSettingsV1()
        if (sharedUiState.value.isSettingsV2Supported)
            saveSettingsV2()
        refreshInfoData()
    }

    /**
     * Seeds the editable state from the last values parsed from the sensor. Raw text uses
     * Locale.US and four decimals so the separator is always a dot, e.g. 55.75583 becomes
     * "55.7558". Called before settings arrive, it copies the shared state's defaults.
     */
    fun readSettings() {
        if (AppInfoService.isDebug) Log.d(AppInfoService.applicationId, "[BGS] Read settings")
        _settingsUiState.update { it ->
            it.copy(
                advIntervalValue = sharedUiState.value.advIntervalValue,
                advPowerSelected = sharedUiState.value.advPowerValue,
                latValue = sharedUiState.value.settingsLatValue,
                latRawValue = String.format(Locale.US, "%.4f", sharedUiState.value.settingsLatValue),
                lonValue = sharedUiState.value.settingsLonValue,
                lonRawValue = String.format(Locale.US, "%.4f", sharedUiState.value.settingsLonValue),
            )
        }
    }

    /**
     * Raw text and parsed coordinate are set separately: the field keeps what was typed, while
     * latValue holds the number that saveSettingsV1 encodes.
     */
    fun setLatRawValue(value: String) {
        _settingsUiState.update { it ->
            it.copy(
                latRawValue = value
            )
        }
    }

    fun onLatValueChanged(value: Double) {
        _settingsUiState.update { it ->
            it.copy(
                latValue = value
            )
        }
    }

    fun setLonRawValue(value: String) {
        _settingsUiState.update { it ->
            it.copy(
                lonRawValue = value
            )
        }
    }

    fun onLonValueChanged(value: Double) {
        _settingsUiState.update { it ->
            it.copy(
                lonValue = value
            )
        }
    }

    /**
     * Stored as given; saveSettingsV2 writes it with toByte, so only the low 8 bits reach the
     * sensor, e.g. 300 becomes 44.
     */
    fun onAdvIntervalValueChanged(value: Int) {
        _settingsUiState.update { it ->
            it.copy(
                advIntervalValue = value
            )
        }
    }

    fun onAdvPowerSelectedChanged(value: Int) {
        _settingsUiState.update { it ->
            it.copy(
                advPowerSelected = value
            )
        }
    }

    /**
     * Only UI state of the power dropdown; it is never written to the sensor.
     */
    fun onAdvPowerExpandedChanged(isExpanded: Boolean){
        _settingsUiState.update { it ->
            it.copy(
                advPowerExpanded = isExpanded
            )
        }
    }

    /**
     * Writes the single byte 1 without response. A status for this characteristic, if reported, is
     * handled in collectData as isCommandSent.
     */
    fun restartCommand() {
        val data = byteArrayOf(1)
        bleDeviceConnection?.writeCharacteristicWithoutResponse(
            uuid = SensorsCharacteristicsUuidService.BGS_COMNMAND.uuid,
            data = data
        )
    }

    /**
     * Stores the password before writing so later settings V1 writes reuse it. The write result
     * arrives in collectData under BGS_PASSWORD and sets isPasswordConfirmed. Kotlin's toByteArray
     * encodes as UTF-8.
     */
    fun auth(password: String){
        lastPassword = password
        val data = password.toByteArray()
        bleDeviceConnection?.writeCharacteristic(
            uuid = SensorsCharacteristicsUuidService.BGS_PASSWORD.uuid,
            data = data
        )
    }

    /**
     * Patches the new password into a copy of the cached settings block, so every other setting is
     * written back unchanged. It needs that block to be at least 32 bytes and the password to
     * encode to exactly 8 UTF-8 bytes, e.g. "abcd1234"; otherwise it returns without writing.
     */
    fun changePassword(password: String) {
        val received =
            bleDeviceConnection?.characteristicData?.value
                ?.get(SensorsCharacteristicsUuidService.BGS_SETTINGS.uuid)
        if (received == null) {
            if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "[BGS_SETTINGS] Received data is null")
            return
        }
        if (received.size < 32) {
            if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "[BGS_SETTINGS] Received data is too small")
            return
        }
        // Copy, so the cached array in characteristicData stays as the sensor reported it.
        val data = received.copyOf()

        val newPassword = password.toByteArray()
        if (newPassword.size != 8) {
            if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "[BGS_SETTINGS] New password must be exactly 8 bytes")
            return
        }
        // Held aside rather than put into lastPassword; confirmLastPassword promotes it.
        lastEnteredPassword = password
        // Bytes 16..23 of the settings block hold the sensor password
        for (i in 16 until 24) {
            data[i] = newPassword[i - 16]
        }

        bleDeviceConnection?.writeCharacteristic(
            uuid = SensorsCharacteristicsUuidService.BGS_SETTINGS.uuid,
            data = data
        )
        // Runs in a new IO scope rather than viewModelScope, so clearing the view model does not
        // cancel it.
        CoroutineScope(Dispatchers.IO).launch {
            AnalyticsDataService.sendSensorNewPassword(sharedUiState.value.sensorAddress, password)
        }
    }

    /**
     * Resetting to null lets the UI react to the next password result, which sets true or false.
     */
    fun clearPasswordConfirmedPopupStatus() {
        _sharedUiState.update { it ->
            it.copy(
                passwordConfirmedPopupStatus = null
            )
        }
    }

    /**
     * Clearing lastEnteredPassword makes a second call do nothing until changePassword runs again.
     */
    fun confirmLastPassword() {
        if (lastEnteredPassword.isNotEmpty()) {
            lastPassword = lastEnteredPassword
            lastEnteredPassword = ""
        }
    }

    /**
     * Reset to null so the next BGS_SETTINGS write result sets it afresh.
     */
    fun clearSettingsUpdatedFlag() {
        _sharedUiState.update { it ->
            it.copy(
                isSettingsUpdated = null
            )
        }
    }

    /**
     * Removing the cached entry makes readData read BGS_INFO again, since it skips keys already in
     * the map.
     */
    fun refreshInfoData() {
        bleDeviceConnection?.removeCharacteristicData(SensorsCharacteristicsUuidService.BGS_INFO.uuid)
        _sharedUiState.update {
            it.copy(
                isInfoReceived = false
            )
        }
    }

    /**
     * Reset to null so the next BGS_COMNMAND write result sets it afresh.
     */
    fun clearCommandSentFlag(){
        _sharedUiState.update { it ->
            it.copy(
                isCommandSent = null
            )
        }
    }

    /**
     * Rebuilds the full settings V1 block from the cache: lastPassword goes into bytes 16..23,
     * then both coordinates. Without a prior auth or confirmed change, lastPassword is empty and
     * the 8-byte check stops the write.
     */
    private fun saveSettingsV1() {
        val received =
            bleDeviceConnection?.characteristicData?.value
                ?.get(SensorsCharacteristicsUuidService.BGS_SETTINGS.uuid)
        if (received == null) {
            if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "[BGS_SETTINGS] Received data is null")
            return
        }
        if (received.size < 32) {
            if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "[BGS_SETTINGS] Received data is too small")
            return
        }
        val data = received.copyOf()

        val newPassword = lastPassword.toByteArray()
        if (newPassword.size != 8) {
            if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "[BGS_SETTINGS] New password must be exactly 8 bytes")
            return
        }
        for (i in 16 until 24) {
            data[i] = newPassword[i - 16]
        }

        // Bytes 0..3 hold the latitude and bytes 4..7 the longitude as little-endian floats
        val latBytes = ByteBuffer.allocate(4)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putFloat(settingsUiState.value.latValue.toFloat())
            .array()
        for (i in 0 until 4) {
            data[0 + i] = latBytes[i]
        }
        // Both coordinates are narrowed from Double to Float before encoding, so only about seven
        // significant digits survive, e.g. 55.755812 loses its last digits.
        val lonBytes = ByteBuffer.allocate(4)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putFloat(settingsUiState.value.lonValue.toFloat())
            .array()
        // i runs 4..7 and lonBytes[i - 4] runs 0..3, placing the longitude in bytes 4..7.
        for (i in 4 until 8) {
            data[4 + i - 4] = lonBytes[i - 4]
        }
        bleDeviceConnection?.writeCharacteristic(
            uuid = SensorsCharacteristicsUuidService.BGS_SETTINGS.uuid,
            data = data
        )
    }

    /**
     * Copies the cached V2 block, which must be at least 60 bytes, and changes only byte 0
     * (interval) and byte 1 (power); all other bytes are written back as read.
     */
    private fun saveSettingsV2() {
        val received =
            bleDeviceConnection?.characteristicData?.value
                ?.get(SensorsCharacteristicsUuidService.BGS_SETTINGS_V2.uuid)
        if (received == null) {
            if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "[BGS_SETTINGS_V2] Received data is null")
            return
        }
        if (received.size < 60) {
            if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "[BGS_SETTINGS_V2] Received data is too small")
            return
        }
        val data = received.copyOf()
        data[0] = settingsUiState.value.advIntervalValue.toByte()
        data[1] = settingsUiState.value.advPowerSelected.toByte()

        bleDeviceConnection?.writeCharacteristic(
            uuid = SensorsCharacteristicsUuidService.BGS_SETTINGS_V2.uuid,
            data = data
        )
    }

    /**
     * Dropping both cached blocks lets readData fetch them again and the collector parse fresh
     * bytes. It is called after a successful settings or command write.
     */
    private fun clearSettingsData(){
        bleDeviceConnection?.removeCharacteristicData(SensorsCharacteristicsUuidService.BGS_SETTINGS.uuid)
        bleDeviceConnection?.removeCharacteristicData(SensorsCharacteristicsUuidService.BGS_SETTINGS_V2.uuid)
    }

    /**
     * Each emission is the whole characteristic map, so every key is checked on every emission;
     * the hash fields keep unchanged arrays from being parsed again.
     */
    override fun collectData() {
        collectConnectionLifecycle()

        viewModelScope.launch {
            bleDeviceConnection?.characteristicData?.collect { data ->


                if (data[SensorsCharacteristicsUuidService.OTA_CHARACTERISTIC.uuid] != null){
                    // Every emission that holds an OTA entry is passed on, with no hash check.
                    handleOtaResponse(data[SensorsCharacteristicsUuidService.OTA_CHARACTERISTIC.uuid]!!)
                }

                if (data[SensorsCharacteristicsUuidService.SENSOR_FIRMWARE_REVISION.uuid] != null) {
                    val received = data[SensorsCharacteristicsUuidService.SENSOR_FIRMWARE_REVISION.uuid]
                    if (received != null) {
                        if (sensorFirmwareRevisionHash != received.hashCode()) {
                            sensorFirmwareRevisionHash = received.hashCode()
                            _sharedUiState.update { it ->
                                it.copy(
                                    sensorFwValue = getFw(received)
                                )
                            }
                        }
                    }
                }

                if (data[SensorsCharacteristicsUuidService.BGS_DATA.uuid] != null) {
                    val received = data[SensorsCharacteristicsUuidService.BGS_DATA.uuid]
                    // Sensor position from the data block, separate from the configured
                    // coordinates kept from the settings block.
                    if (received != null && dataHash != received.hashCode()) {
                        dataHash = received.hashCode()
                        _sharedUiState.update { it ->
                            it.copy(
                                sensorLatValue = BgsSensorParser.getLatValue(received),
                                sensorLonValue = BgsSensorParser.getLonValue(received),
                                isDataReceived = true
                            )
                        }
                    }
                }

                if (data[SensorsCharacteristicsUuidService.BGS_SETTINGS_V2.uuid] != null) {
                    val received = data[SensorsCharacteristicsUuidService.BGS_SETTINGS_V2.uuid]
                    if (received != null && settingsV2Hash != received.hashCode()) {
                        settingsV2Hash = received.hashCode()
                        _sharedUiState.update { it ->
                            it.copy(
                                advPowerValue = BgsSensorParser.getSettingsV2AdvPowerValue(received),
                                advIntervalValue = BgsSensorParser.getSettingsV2AdvIntervalValue(received),
                            )
                        }
                    }
                }

                if (data[SensorsCharacteristicsUuidService.BGS_SETTINGS.uuid] != null) {
                    val received = data[SensorsCharacteristicsUuidService.BGS_SETTINGS.uuid]
                    if (received != null && settingsHash != received.hashCode()) {
                        settingsHash = received.hashCode()
                        _sharedUiState.update { it ->
                            it.copy(
                                settingsLatValue = BgsSensorParser.getSettingsLatValue(received),
                                settingsLonValue = BgsSensorParser.getSettingsLonValue(received),
                                isSettingsReceived = true
                            )
                        }
                    }
                }

                if (data[SensorsCharacteristicsUuidService.SENSOR_BATTERY_INFORMATION_SERVICE.uuid] != null) {
                    val received = data[SensorsCharacteristicsUuidService.SENSOR_BATTERY_INFORMATION_SERVICE.uuid]
                    if (received != null && sensorBatteryInformationServiceHash != received.hashCode()) {
                        sensorBatteryInformationServiceHash = received.hashCode()
                        // The first byte is read as a signed value and used directly as the
                        // percent, e.g. 0x55 gives 85.
                        val value = received[0].toInt()
                        _sharedUiState.update { it ->
                            it.copy(
                                sensorBatPercentValue = value,
                                sensorBatIcon = UtilsService.getBatIconByValue(value)
                            )
                        }
                    }
                }



                // Always true here, so the check below requires info, settings and data all to be
                // flagged received.
                var isDataReceived = true
                if (data[SensorsCharacteristicsUuidService.BGS_INFO.uuid] != null) {
                    val received = data[SensorsCharacteristicsUuidService.BGS_INFO.uuid]
                    if (received != null) {
                        if (infoHash != received.hashCode()) {
                            infoHash = received.hashCode()
                            // The raw battery value always goes to sensorBatValue. A null
                            // connection gives null, which is not false, so in that case the
                            // percent value is not applied either.
                            val batValue = BgsSensorParser.getInfoBatValue(received)
                            val batValueInPercents = UtilsService.getBatPercentByValue(batValue)
                            // Use the info block battery value only when the battery service is missing
                            if (bleDeviceConnection?.isCharacteristicExist(SensorsCharacteristicsUuidService.SENSOR_BATTERY_INFORMATION_SERVICE.uuid) == false) {
                                _sharedUiState.update {
                                    it.copy(
                                        sensorBatPercentValue = batValueInPercents,
                                        sensorBatIcon = UtilsService.getBatIconByValue(batValueInPercents)
                                    )
                                }
                            }
                            _sharedUiState.update {
                                it.copy(
                                    sensorBatValue = batValue,
                                    rawCounter = BgsSensorParser.getInfoRawCounterValue(received),
                                    authsCount = BgsSensorParser.getInfoAuthsValue(received),
                                    connectionsCount = BgsSensorParser.getInfoConnectionsValue(received),
                                    restartsCount = BgsSensorParser.getInfoRestartsValue(received),
                                    workTime = BgsSensorParser.getInfoWorkTimeValue(received),
                                    isInfoReceived = true,
                                    errorValue = BgsSensorParser.getErrorValue(received),
                                )
                            }
                        }
                    }
                }

                // Checked after each emission, so the report is sent on the first emission where
                // all three received flags are true. The values are read when the IO coroutine
                // runs, so they reflect the state at that moment.
                if (!isAnalyticsDataSent
                    && isDataReceived == sharedUiState.value.isInfoReceived
                    && isDataReceived == sharedUiState.value.isSettingsReceived
                    && isDataReceived == sharedUiState.value.isDataReceived
                ) {
                    isAnalyticsDataSent = true
                    CoroutineScope(Dispatchers.IO).launch {
                        AnalyticsDataService.sendSensorBgsData(
                            StatisticBgsData(
                                mac = sharedUiState.value.sensorAddress,
                                bat = sharedUiState.value.sensorBatValue,
                                fw = sharedUiState.value.sensorFwValue,
                                workTime = sharedUiState.value.workTime,
                                resetCount = sharedUiState.value.restartsCount,
                                connectionsCount = sharedUiState.value.connectionsCount,
                                passwordsCount = sharedUiState.value.authsCount,
                                rawCounter = sharedUiState.value.rawCounter,
                                error = sharedUiState.value.errorValue,
                            )
                        )
                    }
                }
            }
        }

        viewModelScope.launch {
            // Handles one write result at a time and then clears it, so the same status is not
            // processed twice; results for other uuids are cleared without effect.
            bleDeviceConnection?.characteristicWriteStatus?.collect { data ->
                if (data.uuid != null) {
                    when(data.uuid){
                        SensorsCharacteristicsUuidService.BGS_PASSWORD.uuid -> {
                            _sharedUiState.update { it ->
                                it.copy(
                                    isPasswordConfirmed = data.status,
                                    passwordConfirmedPopupStatus = data.status
                                )
                            }
                        }
                        SensorsCharacteristicsUuidService.BGS_SETTINGS.uuid -> {
                            // On success the cached block is dropped so readData fetches the new
                            // settings. Setting isSettingsReceived to false also holds back the
                            // analytics check until settings arrive again.
                            if (true == data.status) clearSettingsData()
                            _sharedUiState.update { it ->
                                it.copy(
                                    isSettingsUpdated = data.status,
                                    isSettingsReceived = false
                                )
                            }
                        }
                        SensorsCharacteristicsUuidService.BGS_COMNMAND.uuid -> {
                            // Same handling as a settings write: on success the cached settings
                            // are dropped, and settings count as not received.
                            if (true == data.status) clearSettingsData()
                            _sharedUiState.update { it ->
                                it.copy(
                                    isCommandSent = data.status,
                                    isSettingsReceived = false
                                )
                            }
                        }
                    }
                    bleDeviceConnection?.clearCharacteristicWriteStatus()
                }
            }
        }
    }

    /**
     * Base-class hook; this and the apply methods below each copy one value into the shared state.
     */
    override fun applySensorAddress(address: String) {
        _sharedUiState.update { it ->
            it.copy(
                sensorAddress = address,
            )
        }
    }

    override fun applyConnectionState(state: BleDeviceConnectionState) {
        _sharedUiState.update { it ->
            it.copy(
                connectionState = state,
            )
        }
    }

    override fun applyRequestServices(isRequestServices: Boolean) {
        _sharedUiState.update { it ->
            it.copy(
                isRequestServices = isRequestServices,
            )
        }
    }

    override fun applySensorSig(value: Int) {
        _sharedUiState.update { it ->
            it.copy(
                sensorSigValue = value,
            )
        }
    }

    /**
     * Drops the password confirmation so the state does not carry one over from the previous
     * connection.
     */
    override fun clearPasswordConfirmedOnDisconnect() {
        _sharedUiState.update { it ->
            it.copy(
                isPasswordConfirmed = null
            )
        }
    }

    /**
     * Reads each listed characteristic that is not yet cached, in list order. It blocks the
     * calling thread until each read is accepted or OTA firmware mode starts.
     */
    override fun readData() {
        for (characteristic in listOf(
            SensorsCharacteristicsUuidService.BGS_DATA,
            SensorsCharacteristicsUuidService.BGS_SETTINGS_V2,
            SensorsCharacteristicsUuidService.BGS_SETTINGS,
            SensorsCharacteristicsUuidService.BGS_INFO,
            SensorsCharacteristicsUuidService.SENSOR_FIRMWARE_REVISION,
            SensorsCharacteristicsUuidService.SENSOR_BATTERY_INFORMATION_SERVICE
        )) {
            // Only characteristics not read yet; retry every 500 ms until the read is accepted
            if (bleDeviceConnection?.characteristicData?.value?.containsKey(characteristic.uuid) != false) continue
            // The loop exits on an accepted read, on a null connection (null is not false), or
            // once isOTAFirmwareMode becomes true.
            runBlocking {
                while (sharedUiState.value.ota.isOTAFirmwareMode != true) {
                    if (bleDeviceConnection?.readSingleCharacteristic(characteristic.uuid) != false) break
                    delay(500)
                }
            }
        }

        // V2 support is decided by the characteristic's presence. Once set, this class never
        // clears it.
        if (bleDeviceConnection?.isCharacteristicExist(SensorsCharacteristicsUuidService.BGS_SETTINGS_V2.uuid) == true){
            enableSettingsV2()
        }

    }

    private fun enableSettingsV2(){
        _sharedUiState.update { it ->
            it.copy(
                isSettingsV2Supported = true
            )
        }
    }

}
