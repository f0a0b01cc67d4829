/*
 * Holds all screen state for a BLS fuel level sensor: live sensor values, an editable settings
 * form, a fuel calibration table, and the commands and settings writes sent over the BLE
 * connection held by the base class. Incoming characteristic data and write results are passed to
 * BlsDataCollector and BlsStatusCollector, which collectData starts. Settings writes copy the
 * cached raw characteristic bytes, patch fixed offsets from the form state, and write the whole
 * buffer back, so unedited fields are kept. The fuel table is built row by row from the current
 * fuel level, saved as JSON under one storage key, and exported as tab-separated text by sharing
 * or saving to Downloads.
 */
package com.gardato.arnavisensorconfigurator.sharedModel

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.core.content.FileProvider
import androidx.lifecycle.viewModelScope
import com.gardato.arnavisensorconfigurator.compose.firmware.FirmwareUiState
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.data.FuelTableData
import com.gardato.arnavisensorconfigurator.data.FuelTableRowData
import com.gardato.arnavisensorconfigurator.enums.SensorCommands
import com.gardato.arnavisensorconfigurator.service.AnalyticsDataService
import com.gardato.arnavisensorconfigurator.service.AppInfoService
import com.gardato.arnavisensorconfigurator.service.LocalStorageService
import com.gardato.arnavisensorconfigurator.service.SensorCharacteristicsRegistry
import com.gardato.arnavisensorconfigurator.service.SensorsCharacteristicsUuidService
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.state.BlsSensorSettingsViewState
import com.gardato.arnavisensorconfigurator.state.BlsSensorSharedState
import com.gardato.arnavisensorconfigurator.state.FuelTableViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File
import java.util.Locale

/**
 * The base class receives the BLS characteristic registry and the "BLS_OTA" tag, and
 * FuelTableSensorScreenModel is the table and command interface that screens call.
 */
class BlsSharedViewModel(private val application: Application)
    : FuelTableSensorViewModel<BlsSensorSharedState>(
    application,
    SensorCharacteristicsRegistry.BLS,
    "BLS_OTA"
),
    FuelTableSensorScreenModel {
    /* For determining changes in the data */
    var dataHash: Int = 0
    var infoHash: Int = 0
    var settingsHash: Int = 0
    var settingsV2Hash: Int = 0
    var sensorHardwareRevisionHash: Int = 0
    var sensorFirmwareRevisionHash: Int = 0
    var sensorBatteryInformationServiceHash: Int = 0

    var isAnalyticsDataSent: Boolean = false

    /**
     * The mutable flow is overridden here so that this class and the base class update the same
     * BlsSensorSharedState instance, while screens only see the read-only view.
     */
    override val _sharedUiState = MutableStateFlow(BlsSensorSharedState())
    public override val sharedUiState: StateFlow<BlsSensorSharedState> = _sharedUiState.asStateFlow()

    /* Sensor Settings */

    private val _settingsUiState = MutableStateFlow(BlsSensorSettingsViewState())
    /**
     * Draft values from the settings form; they reach the sensor only when saveSettings runs, and
     * readSettingsV1 or readSettingsV2 can reset them from sharedUiState.
     */
    val settingsUiState: StateFlow<BlsSensorSettingsViewState> =
        _settingsUiState.asStateFlow()

    /* fuel table */

    private val _tableUiState = MutableStateFlow(FuelTableViewState())
    /**
     * Rows, step and comment of the calibration table being built; it is persisted by
     * saveTableDataToLocalStorage and exported by the share and save methods.
     */
    override val tableUiState: StateFlow<FuelTableViewState> =
        _tableUiState.asStateFlow()

    override fun setFuelTableComment(comment: String) {
        this@BlsSharedViewModel._tableUiState.update {
            it.copy(
                comment = comment,
            )
        }
    }

    /**
     * Input longer than three characters is dropped and the previous value is kept. For example,
     * typing a fourth digit after "250" leaves "250", so the raw step text holds at most three
     * characters.
     */
    override fun setFuelTableRawStep(step: TextFieldValue) {
        if (step.text.length > 3) return
        this@BlsSharedViewModel._tableUiState.update {
            it.copy(
                stepRaw = step
            )
        }
    }

    /**
     * Rebuilds the value with the cursor after the last character. For "25" the selection becomes
     * TextRange(2), so focusing the field does not leave the cursor in the middle.
     */
    override fun setFuelTableRawStepSelectionToEnd() {
        this@BlsSharedViewModel._tableUiState.update {
            it.copy(
                stepRaw = TextFieldValue(
                    text = tableUiState.value.stepRaw.text,
                    selection = TextRange(tableUiState.value.stepRaw.text.length)
                )
            )
        }
    }

    /**
     * Only the numeric step is changed here; stepRaw is a separate field that this method leaves
     * alone, so callers update both.
     */
    override fun setFuelTableStep(step: Int) {
        this@BlsSharedViewModel._tableUiState.update {
            it.copy(
                step = step,
            )
        }
    }

    /**
     * The first row always gets 0 litres, and each later row gets the previous row's litres plus
     * step. With step 10 and a last row of 30 litres, the new row has 40. The level is the
     * sensor's current fuelValue, and the row is marked stable when no stabilization is pending.
     */
    override fun addFuelTableRow() {
        val lastLitres = tableUiState.value.rows.lastOrNull()?.litres ?: 0

        this@BlsSharedViewModel._tableUiState.update { oldState ->
            val newList = oldState.rows + FuelTableRowData(
                litres = if (tableUiState.value.rows.isEmpty()) 0 else oldState.step + lastLitres,
                level = sharedUiState.value.fuelValue,
                isStable = !sharedUiState.value.isStabilizationNeed,
            )

            oldState.copy(rows = newList)
        }
    }

    /**
     * On an empty table, dropLast(1) returns an empty list, so extra calls do nothing.
     */
    override fun removeLastFuelTableRow() {
        this@BlsSharedViewModel._tableUiState.update { oldState ->
            val newList = oldState.rows.dropLast(1)

            oldState.copy(rows = newList)
        }
    }

    override fun clearFuelTable() {
        this@BlsSharedViewModel._tableUiState.update { oldState ->
            oldState.copy(rows = listOf())
        }
    }

    /**
     * Writes the export text to the app cache directory and opens a system chooser for sending it
     * as a text/plain attachment.
     */
    override fun shareFuelTableData(context: Context) {
        val data = prepareFuelTableDataText()

        // The file name comes from getFileName, so a second export for the same sensor and comment
        // overwrites the earlier cache file.
        val file = File(context.cacheDir, getFileName())
        file.bufferedWriter().use { it.write(data) }

        // FileProvider.getUriForFile throws IllegalArgumentException unless the
        // "<package>.provider" authority is configured to cover the cache directory.
        val fileUri: Uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.provider",
            file
        )

        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, fileUri)
            type = "text/plain"
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // The read permission flag lets the app the user picks open the content URI without access
        // to this app's storage.
        context.startActivity(Intent.createChooser(shareIntent, null))

        // Runs on its own IO scope, not viewModelScope, so the upload is not cancelled when the
        // ViewModel is cleared. The state values are read when the coroutine runs, not when the
        // method is called.
        CoroutineScope(Dispatchers.IO).launch {
            AnalyticsDataService.sendFuelTableData(
                sensorMac = sharedUiState.value.sensorAddress,
                items = tableUiState.value.rows,
                comment = tableUiState.value.comment,
            )
        }
    }

    /*
   * Save file to local device for Downloads dir */
    override fun saveFuelTableDataToDownloads(context: Context) {
        // Uses MediaStore.Downloads with RELATIVE_PATH, which require Android 10 (API 29) or
        // later.
        val data = prepareFuelTableDataText()

        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, getFileName())
            put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }

        val resolver = context.contentResolver

        // If insert returns null, or no output stream opens, no file is written and nothing
        // reports it, yet the analytics upload below still runs.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)

        uri?.let {
            resolver.openOutputStream(it)?.use { outputStream ->
                outputStream.write(data.toByteArray())
            }
        }

        CoroutineScope(Dispatchers.IO).launch {
            AnalyticsDataService.sendFuelTableData(
                sensorMac = sharedUiState.value.sensorAddress,
                items = tableUiState.value.rows,
                comment = tableUiState.value.comment,
            )
        }
    }

    /**
     * Unlike the other commands, restart is written without waiting for a response.
     */
    override fun restartCommand() {
        val data = byteArrayOf(BLS_COMMAND_RESTART)
        bleDeviceConnection?.writeCharacteristicWithoutResponse(
            SensorsCharacteristicsUuidService.BLS_COMNMAND.uuid,
            data
        )
    }

    /**
     * Each status or calibration command is a one-byte opcode from the companion constants,
     * written to the same command characteristic. Nothing is sent if no connection exists.
     */
    fun sendEmptyStatusCommand() {
        val data = byteArrayOf(BLS_COMMAND_EMPTY_STATUS)
        bleDeviceConnection?.writeCharacteristic(SensorsCharacteristicsUuidService.BLS_COMNMAND.uuid, data)
    }

    fun sendFullStatusCommand() {
        val data = byteArrayOf(BLS_COMMAND_FULL_STATUS)
        bleDeviceConnection?.writeCharacteristic(SensorsCharacteristicsUuidService.BLS_COMNMAND.uuid, data)
    }

    fun sendCalibrateWithoutFuelCommand() {
        val data = byteArrayOf(BLS_COMMAND_CALIBRATE_WITHOUT_FUEL)
        bleDeviceConnection?.writeCharacteristic(
            SensorsCharacteristicsUuidService.BLS_COMNMAND.uuid,
            data
        )
    }

    /**
     * Needs the cached BLS_SETTINGS value to be at least 32 bytes long, because the password
     * occupies bytes 14 to 21 and the whole buffer is written back.
     */
    override fun changePassword(password: String) {
        val blsSettingsRawData = bleDeviceConnection?.characteristicData
            ?.value
            ?.get(SensorsCharacteristicsUuidService.BLS_SETTINGS.uuid)

        if (blsSettingsRawData == null) {
            if (AppInfoService.isDebug) {
                Log.e(AppInfoService.applicationId, "[BLS_SETTINGS] Received data is null")
            }
            return
        }

        if (blsSettingsRawData.size < 32) {
            if (AppInfoService.isDebug) {
                Log.e(AppInfoService.applicationId, "[BLS_SETTINGS] Received data is too small")
            }
            return
        }

        // Patching a copy leaves the cached characteristic value as it was until the sensor
        // reports new data.
        val copyData = blsSettingsRawData.copyOf(blsSettingsRawData.size)

        val newPasswordData = password.toByteArray()

        // String.toByteArray uses UTF-8, so the rule counts bytes, not characters. Eight ASCII
        // characters pass, and so do four Cyrillic letters, which take two bytes each.
        if (newPasswordData.size != 8) {
            if (AppInfoService.isDebug) {
                Log.e(AppInfoService.applicationId, "[BLS_SETTINGS] New password must be exactly 8 bytes")
            }
            return
        }

        // The new password is only staged here. confirmLastPassword later promotes it to
        // lastPassword, which saveSettingsV1 writes back into every settings save.
        this@BlsSharedViewModel.lastEnteredPassword = password

        for (i in 14..<22) {
            copyData[i] = newPasswordData[i - 14]
        }

        bleDeviceConnection?.writeCharacteristic(
            SensorsCharacteristicsUuidService.BLS_SETTINGS.uuid,
            copyData
        )

        CoroutineScope(Dispatchers.IO).launch {
            AnalyticsDataService.sendSensorNewPassword(
                sharedUiState.value.sensorAddress,
                password
            )
        }
    }

    /**
     * The empty counter must be strictly less than the full counter. For example, min 5000 with
     * max 5000 is refused and flags counterValidationError instead of writing anything.
     */
    fun saveSettings() {
        if (settingsUiState.value.minCounterValue >= settingsUiState.value.maxCounterValue) {
            this@BlsSharedViewModel._sharedUiState.update { sharedState ->
                sharedState.copy(counterValidationError = true)
            }
            return
        }

        // V1 is written first, then V2 only when readData found the V2 characteristic. The info
        // cache is cleared last so that the next readData fetches fresh info.
        saveSettingsV1()
        if (sharedUiState.value.isSettingsV2Supported) saveSettingsV2()
        refreshInfoData()
    }

    fun clearCounterValidationError() {
        this@BlsSharedViewModel._sharedUiState.update { sharedState ->
            sharedState.copy(counterValidationError = null)
        }
    }

    /**
     * Copies the sensor's current values into the form, including text versions of the counters
     * for the input fields, and discards unsaved edits.
     */
    fun readSettingsV1() {
        this@BlsSharedViewModel._settingsUiState.update { oldState ->
            oldState.copy(
                protocolSelected = sharedUiState.value.protocolValue,
                minCounterValue = sharedUiState.value.minCounterValue,
                minCounterRawValue = sharedUiState.value.minCounterValue.toString(),
                maxCounterValue = sharedUiState.value.maxCounterValue,
                maxCounterRawValue = sharedUiState.value.maxCounterValue.toString(),
                levelFilterValue = sharedUiState.value.levelFilterValue,
                minLevelValue = sharedUiState.value.minLevelValue,
                maxLevelSelected = sharedUiState.value.maxLevelValue
            )
        }
    }

    fun readSettingsV2() {
        this@BlsSharedViewModel._settingsUiState.update { oldState ->
            oldState.copy(
                advIntervalValue = sharedUiState.value.advIntervalValue,
                advPowerSelected = sharedUiState.value.advPowerValue,
            )
        }
    }

    /**
     * Remembers the password sent, because saveSettingsV1 must write the same 8 bytes back at
     * offsets 14 to 21 or it skips the write.
     */
    override fun auth(password: String) {
        val data = password.toByteArray()

        lastPassword = password

        bleDeviceConnection?.writeCharacteristic(
            SensorsCharacteristicsUuidService.BLS_PASSWORD.uuid,
            data
        )
    }

    /**
     * Does nothing when no password change is pending, so repeated calls cannot overwrite
     * lastPassword with an empty string.
     */
    override fun confirmLastPassword() {
        if (lastEnteredPassword.isNotEmpty()) {
            lastPassword = lastEnteredPassword
            lastEnteredPassword = ""
        }
    }

    override fun clearSettingsUpdatedFlag() {
        this@BlsSharedViewModel._sharedUiState.update { oldState ->
            oldState.copy(isSettingsUpdated = null)
        }
    }

    override fun clearCommandSentFlag() {
        this@BlsSharedViewModel._sharedUiState.update { oldState ->
            oldState.copy(isCommandSent = null)
        }
    }

    override fun clearPasswordConfirmedPopupStatus() {
        this@BlsSharedViewModel._sharedUiState.update { oldState ->
            oldState.copy(passwordConfirmedPopupStatus = null)
        }
    }

    /**
     * Stores a hash of the string "max:min" built from the current counters. For example, max 5000
     * and min 200 hash "5000:200".
     */
    fun checkpointSettingsData() {
        this@BlsSharedViewModel._sharedUiState.update {
            it.copy(
                lastData = "${sharedUiState.value.maxCounterValue}:${sharedUiState.value.minCounterValue}".hashCode()
            )
        }
    }

    fun clearLastCheckpointSettingsData() {
        this@BlsSharedViewModel._sharedUiState.update {
            it.copy(lastData = null)
        }
    }

    /**
     * Reports a change when no checkpoint exists or the hash differs. Two counter pairs with the
     * same string hash would count as unchanged.
     */
    fun isLastCheckpointSettingsDataChanged(): Boolean {
        val hashCode = "${sharedUiState.value.maxCounterValue}:${sharedUiState.value.minCounterValue}".hashCode()

        return sharedUiState.value.lastData == null || hashCode != sharedUiState.value.lastData
    }

    fun setLastUsedCommand(command: SensorCommands?) {
        this@BlsSharedViewModel._sharedUiState.update {
            it.copy(
                lastUsedCommand = command,
            )
        }
    }

    fun onProtocolSelectedChanged(protocol: Int) {
        _settingsUiState.update { state ->
            state.copy(
                protocolSelected = protocol,
            )
        }
    }

    fun onProtocolExpandedChanged(isExpanded: Boolean) {
        _settingsUiState.update { state ->
            state.copy(protocolExpanded = isExpanded)
        }
    }

    fun onAdvPowerSelectedChanged(value: Int) {
        _settingsUiState.update { state ->
            state.copy(advPowerSelected = value,)
        }
    }

    fun onAdvPowerExpandedChanged(isExpanded: Boolean) {
        _settingsUiState.update { state ->
            state.copy(advPowerExpanded = isExpanded)
        }
    }

    fun onAdvIntervalValueChanged(value: Int) {
        _settingsUiState.update { state ->
            state.copy(advIntervalValue = value,)
        }
    }

    /**
     * Picking a maximum level also resets the minimum to 1, which saveSettingsV1 requires before
     * it writes either level.
     */
    fun onMaxLevelSelectedChanged(maxLevel: Int) {
        _settingsUiState.update { state ->
            state.copy(
                minLevelValue = 1,
                maxLevelSelected = maxLevel,
            )
        }
    }

    fun onMaxLevelExpandedChanged(isExpanded: Boolean) {
        _settingsUiState.update { state ->
            state.copy(maxLevelExpanded = isExpanded)
        }
    }

    fun onLevelFilterValueChanged(value: Int) {
        _settingsUiState.update { state ->
            state.copy(
                levelFilterValue = value,
            )
        }
    }

    fun onMaxCounterValueChanged(value: Int) {
        _settingsUiState.update { state ->
            state.copy(maxCounterValue = value,)
        }
    }

    /**
     * The raw string is kept apart from the parsed value, so a partly typed or invalid number can
     * stay in the field while maxCounterValue keeps its last value.
     */
    fun setMaxCounterRawValue(value: String) {
        _settingsUiState.update { state ->
            state.copy(maxCounterRawValue = value,)
        }
    }

    fun onMinCounterValueChanged(value: Int) {
        _settingsUiState.update { state ->
            state.copy(minCounterValue = value,)
        }
    }

    fun setMinCounterRawValue(value: String) {
        _settingsUiState.update { state ->
            state.copy(minCounterRawValue = value,)
        }
    }

    /**
     * A password from changePassword waiting for confirmation; it is empty when none is pending.
     */
    private var lastEnteredPassword: String = ""

    /**
     * The password last used to authenticate or confirmed after a change; saveSettingsV1 needs it
     * to be exactly 8 bytes.
     */
    private var lastPassword: String = ""

    /**
     * FUEL_TABLE_DATA_KEY is one fixed key, so a single saved table is shared by all sensors.
     * RE_READ_CHARACTERISTIC_DELAY is the pause in milliseconds between read retries in readData.
     */
    companion object {
        private const val FUEL_TABLE_DATA_KEY = "fuel_table_data"
        private const val BLS_COMMAND_RESTART = 0x01.toByte()
        private const val BLS_COMMAND_EMPTY_STATUS = 0x05.toByte()
        private const val BLS_COMMAND_FULL_STATUS = 0x06.toByte()
        private const val BLS_COMMAND_CALIBRATE_WITHOUT_FUEL = 0x10.toByte()
        private const val RE_READ_CHARACTERISTIC_DELAY = 500L
    }

    /**
     * Strips colons from the device address and appends the comment, with line breaks turned into
     * spaces and slashes into dashes so it stays one path segment. "AA:BB:CC:DD:EE:FF" with the
     * comment "tank/1" gives "AABBCCDDEEFF_tank-1.txt".
     */
    private fun getFileName(): String {
        val mac = (bleDeviceConnection?.currentDevice?.address ?: "00:00:00:00:00:00")
            .replace(":", "")

        val comment = if (tableUiState.value.comment.isNotEmpty())
            "_${tableUiState.value.comment.replace("\n", " ").replace("/", "-")}" else ""

        return "$mac$comment.txt"
    }

    /**
     * Replaces the table only when something is stored. A malformed stored string makes
     * decodeFromString throw, and nothing here catches it.
     */
    override fun loadTableDataFromLocalStorage() {
        val jsonData = LocalStorageService.getData(FUEL_TABLE_DATA_KEY)

        if (AppInfoService.isDebug) {
            Log.d(AppInfoService.applicationId, "Load fuel table data: $jsonData")
        }

        if (jsonData != null) {
            // stepRaw is rebuilt from the stored integer step because only the numeric step is
            // persisted.
            val data = Json.decodeFromString<FuelTableData>(jsonData)

            this@BlsSharedViewModel._tableUiState.update {
                it.copy(
                    step = data.step,
                    stepRaw = TextFieldValue(data.step.toString()),
                    rows = data.rows,
                    comment = data.comment,
                )
            }
        }
    }

    /**
     * Removing the cached BLS_INFO value makes readData see it as missing and read it again.
     * isInfoReceived is cleared so that screens wait for the new value.
     */
    override fun refreshInfoData() {
        bleDeviceConnection?.removeCharacteristicData(SensorsCharacteristicsUuidService.BLS_INFO.uuid)
        this@BlsSharedViewModel._sharedUiState.update {
            it.copy(isInfoReceived = false)
        }
    }

    /**
     * Only step, rows and comment are saved; stepRaw is rebuilt from step when the table loads.
     */
    override fun saveTableDataToLocalStorage() {
        val data = FuelTableData(
            step = tableUiState.value.step,
            rows = tableUiState.value.rows,
            comment = tableUiState.value.comment,
        )

        val jsonData = Json.encodeToString<FuelTableData>(data)

        if (AppInfoService.isDebug) {
            Log.d(AppInfoService.applicationId, "Save fuel table data: $jsonData")
        }

        LocalStorageService.saveData(
            key = FUEL_TABLE_DATA_KEY,
            value = jsonData,
        )
    }

    /**
     * Patches the cached BLS_SETTINGS buffer at fixed offsets: byte 0 filter level, bytes 1 to 2
     * max level, 3 to 4 min level, 5 to 8 max counter, 9 to 12 min counter, 13 protocol, and 14 to
     * 21 password. All multi-byte values are little-endian.
     */
    private fun saveSettingsV1() {
        val blsSettingsRawData = bleDeviceConnection?.characteristicData
            ?.value
            ?.get(SensorsCharacteristicsUuidService.BLS_SETTINGS.uuid)

        if (blsSettingsRawData == null) {
            if (AppInfoService.isDebug) {
                Log.e(AppInfoService.applicationId, "[BLS_SETTINGS] Received data is null")
            }
            return
        }

        if (blsSettingsRawData.size < 32) {
            if (AppInfoService.isDebug) {
                Log.e(AppInfoService.applicationId, "[BLS_SETTINGS] Received data is too small")
            }
            return
        }

        val copyData = blsSettingsRawData.copyOf(blsSettingsRawData.size)

        // If lastPassword is not exactly 8 bytes, for example when no auth has happened, the whole
        // settings write is skipped, and only a debug log records it.
        val newPasswordData = lastPassword.toByteArray()

        if (newPasswordData.size != 8) {
            if (AppInfoService.isDebug) {
                Log.e(AppInfoService.applicationId, "[BLS_SETTINGS] New password must be exactly 8 bytes")
            }
            return
        }

        for (i in 14..<22) {
            copyData[i] = newPasswordData[i - 14]
        }

        copyData[13] = settingsUiState.value.protocolSelected.toByte()
        copyData[0] = settingsUiState.value.levelFilterValue.toByte()

        val minLevel = settingsUiState.value.minLevelValue
        val maxLevel = settingsUiState.value.maxLevelSelected

        // The levels are written only when the minimum is 1 and the chosen maximum is one of the
        // offered options; otherwise the sensor's stored levels are kept.
        if (minLevel == 1 && settingsUiState.value.maxLevelOptions.containsKey(maxLevel)) {
            copyData[3] = (minLevel and 0xFF).toByte()
            copyData[4] = (minLevel shr 8 and 0xFF).toByte()
            copyData[1] = (maxLevel and 0xFF).toByte()
            copyData[2] = (maxLevel shr 8 and 0xFF).toByte()
        }

        val maxCounterValueInt = settingsUiState.value.maxCounterValue

        // The counter is split into four little-endian bytes. For example, 70000 is 0x00011170, so
        // bytes 5 to 8 become 0x70, 0x11, 0x01, 0x00.
        copyData[5] = (maxCounterValueInt and 0xFF).toByte()
        copyData[6] = (maxCounterValueInt shr 8 and 0xFF).toByte()
        copyData[7] = (maxCounterValueInt shr 16 and 0xFF).toByte()
        copyData[8] = (maxCounterValueInt shr 24 and 0xFF).toByte()

        val minCounterValueInt = settingsUiState.value.minCounterValue

        copyData[9] = (minCounterValueInt and 0xFF).toByte()
        copyData[10] = (minCounterValueInt shr 8 and 0xFF).toByte()
        copyData[11] = (minCounterValueInt shr 16 and 0xFF).toByte()
        copyData[12] = (minCounterValueInt shr 24 and 0xFF).toByte()


        bleDeviceConnection?.writeCharacteristic(
            SensorsCharacteristicsUuidService.BLS_SETTINGS.uuid,
            copyData
        )
    }

    /**
     * Requires at least 60 cached bytes, but changes only byte 0 (advertising interval) and byte 1
     * (advertising power), each cut to its low 8 bits. All other bytes are written back unchanged.
     */
    private fun saveSettingsV2() {
        val v2SettingsRawData = bleDeviceConnection?.characteristicData
            ?.value
            ?.get(SensorsCharacteristicsUuidService.BLS_SETTINGS_V2.uuid)

        if (v2SettingsRawData == null) {
            if (AppInfoService.isDebug) {
                Log.e(AppInfoService.applicationId, "[BLS_SETTINGS_V2] Received data is null")
            }
            return
        }

        if (v2SettingsRawData.size < 60) {
            if (AppInfoService.isDebug) {
                Log.e(AppInfoService.applicationId, "[BLS_SETTINGS_V2] Received data is too small")
            }
            return
        }

        val copyData = v2SettingsRawData.copyOf(v2SettingsRawData.size)

        copyData[0] = settingsUiState.value.advIntervalValue.toByte()
        copyData[1] = settingsUiState.value.advPowerSelected.toByte()

        bleDeviceConnection?.writeCharacteristic(
            SensorsCharacteristicsUuidService.BLS_SETTINGS_V2.uuid,
            copyData
        )
    }

    /**
     * The base class's connection lifecycle collection is started first, then two viewModelScope
     * coroutines feed characteristic values and write results to their collectors. If no
     * connection exists at this moment, neither collector runs.
     */
    override fun collectData() {
        collectConnectionLifecycle()

        viewModelScope.launch {
            bleDeviceConnection?.characteristicData?.collect(
                BlsDataCollector(this@BlsSharedViewModel)
            )
        }

        viewModelScope.launch {
            bleDeviceConnection?.characteristicWriteStatus?.collect(
                BlsStatusCollector(this@BlsSharedViewModel)
            )
        }
    }

    override fun applySensorAddress(address: String) {
        _sharedUiState.update { state -> state.copy(sensorAddress = address) }
    }

    override fun applyConnectionState(state: BleDeviceConnectionState) {
        _sharedUiState.update { oldState -> oldState.copy(connectionState = state) }
    }

    override fun applyRequestServices(isRequestServices: Boolean) {
        _sharedUiState.update { oldState -> oldState.copy(isRequestServices = isRequestServices) }
    }

    override fun applySensorSig(value: Int) {
        _sharedUiState.update { oldState -> oldState.copy(sensorSigValue = value) }
    }

    override fun clearPasswordConfirmedOnDisconnect() {
        _sharedUiState.update { oldState ->
            oldState.copy(isPasswordConfirmed = null)
        }
    }

    /**
     * Goes through the required characteristics in order and reads only those missing from the
     * connection's cache. A missing one blocks the calling thread until its read is accepted.
     */
    override fun readData() {
        val requiredUuids = listOf(
            SensorsCharacteristicsUuidService.BLS_DATA,
            SensorsCharacteristicsUuidService.BLS_SETTINGS,
            SensorsCharacteristicsUuidService.BLS_SETTINGS_V2,
            SensorsCharacteristicsUuidService.BLS_INFO,
            SensorsCharacteristicsUuidService.SENSOR_FIRMWARE_REVISION,
            SensorsCharacteristicsUuidService.SENSOR_HARDWARE_REVISION,
            SensorsCharacteristicsUuidService.SENSOR_BATTERY_INFORMATION_SERVICE,
        )

        requiredUuids.forEach { uuid ->
            val notifyMap = bleDeviceConnection?.characteristicData?.value

            if (bleDeviceConnection != null && bleDeviceConnection?.characteristicData != null && notifyMap != null && !notifyMap.containsKey(uuid.uuid)) {
                // runBlocking blocks the calling thread for the length of the retry loop, so each
                // missing characteristic is read before the next one is checked.
                runBlocking {
                    // Retry the read until it succeeds, the connection is gone or OTA mode starts
                    while (!sharedUiState.value.ota.isOTAFirmwareMode) {
                        // A read that returns true, or null once the connection is gone, ends the
                        // loop. Only false waits 500 ms and tries again, until OTA firmware mode
                        // starts.
                        if (bleDeviceConnection?.readSingleCharacteristic(uuid.uuid) != false) return@runBlocking
                        delay(RE_READ_CHARACTERISTIC_DELAY)
                    }
                }
                return@forEach
            }
        }

        // V2 support is set only from whether the characteristic exists, and is never cleared
        // here.
        if (bleDeviceConnection?.isCharacteristicExist(SensorsCharacteristicsUuidService.BLS_SETTINGS_V2.uuid) == true) {
            enableSettingsV2()
        }
    }

    /**
     * Builds a header of labelled lines with the address, date, temperature, battery voltage,
     * sensor and app versions, filter level and counters, then a tab-separated table of level and
     * litres.
     */
    private fun prepareFuelTableDataText(): String
    {
        var data = ""

        data += "MAC адрес: ${bleDeviceConnection?.currentDevice?.address ?: ""}\n"
        data += "Дата: ${UtilsService.getCurrentDateTime()}\n"

        // Locale.US keeps the decimal point as '.' on any device locale. For example, 21.456
        // becomes "21.46".
        val term = String.format(Locale.US, "%.2f", sharedUiState.value.termValue)
        data += "Температура: $term°C\n"

        val battery = String.format(Locale.US, "%.2f", sharedUiState.value.sensorBatValue)
        data += "Напряжение батареи: ${battery}В\n"

        val fw = String.format(Locale.US, "%.1f", sharedUiState.value.sensorFwValue)
        data += "Версия ПО датчика: $fw\n"
        data += "Версия ПО приложения: ${AppInfoService.appVersion}\n"
        data += "Степень фильтрации: ${sharedUiState.value.levelFilterValue}\n"
        data += "Счетчик \"Пустой\": ${sharedUiState.value.minCounterValue}\n"
        data += "Счетчик \"Полный\": ${sharedUiState.value.maxCounterValue}\n"

        if (tableUiState.value.comment.isNotEmpty())
            data += "Комментарий: ${tableUiState.value.comment}\n"

        data += "\nУровень\tЛитры\n"
        tableUiState.value.rows.forEach {
            data += "${it.level}\t${it.litres}\n"
        }

        return data
    }

    /**
     * Zero means no reference level yet, so checkStabilizationStatus treats its next reading as
     * the baseline.
     */
    private var lastFuelLevel = 0

    private fun enableSettingsV2() {
        _sharedUiState.update { oldState ->
            oldState.copy(isSettingsV2Supported = true)
        }
    }

    /**
     * Clamps to 0 to 100 and otherwise scales linearly. With min 1 and max 1024, a value of 513
     * gives 512/1023 × 100 = 50.04, which truncates to 50. If min equals max and the value equals
     * both, 0/0 gives NaN, which toInt turns into 0.
     */
    fun calcFuelPercent(value: Int): Int {
        val maxLevel = sharedUiState.value.maxLevelValue
        val minLevel = sharedUiState.value.minLevelValue

        return if (value > maxLevel)
            100
        else if (value < minLevel)
            0
        else
            (((value - minLevel).toFloat() / (maxLevel - minLevel).toFloat()) * 100f).toInt()
    }

    /**
     * Each call compares the new fuel reading with the previous one. A jump of more than 5 either
     * way marks stabilization; otherwise the state becomes connected. A reading of 0 also resets
     * the baseline.
     */
    fun checkStabilizationStatus() {
        if (lastFuelLevel == 0) {
            lastFuelLevel = sharedUiState.value.fuelValue

            return
        }

        // For example, 400 followed by 407 gives a difference of 7, which is past the threshold,
        // so stabilization is needed; 400 followed by 404 counts as connected.
        val difference = sharedUiState.value.fuelValue - lastFuelLevel

        if (difference > 5 || difference < -5)
            setStatusNeedStabilization()
        else
            setStatusConnected()

        lastFuelLevel = sharedUiState.value.fuelValue
    }

    /**
     * Each status setter sets connectionState and at most one of the two need-flags, so
     * stabilization and calibration are never both flagged by these methods.
     */
    fun setStatusSensorError() {
        this@BlsSharedViewModel._sharedUiState.update { oldState ->
            oldState.copy(
                connectionState = BleDeviceConnectionState.DEVICE_ERROR,
                isStabilizationNeed = false,
                isCalibrationNeed = false,
            )
        }
    }

    private fun setStatusNeedStabilization() {
        this@BlsSharedViewModel._sharedUiState.update { oldState ->
            oldState.copy(
                connectionState = BleDeviceConnectionState.STABILIZATION,
                isStabilizationNeed = true,
                isCalibrationNeed = false,
            )
        }
    }

    private fun setStatusNeedCalibration() {
        this@BlsSharedViewModel._sharedUiState.update { oldState ->
            oldState.copy(
                connectionState = BleDeviceConnectionState.NEED_STABILIZATION,
                isStabilizationNeed = false,
                isCalibrationNeed = true,
            )
        }
    }

    private fun setStatusConnected() {
        this@BlsSharedViewModel._sharedUiState.update { oldState ->
            oldState.copy(
                connectionState = BleDeviceConnectionState.CONNECTED,
                isStabilizationNeed = false,
                isCalibrationNeed = false,
            )
        }
    }

    /**
     * Calibration is flagged when the full counter is exactly 1000000 or the empty counter is
     * exactly 100. Otherwise only the calibration flag is cleared, and the connection state is
     * kept.
     */
    fun checkCalibrationStatus() {
        if (sharedUiState.value.maxCounterValue == 1000000 || sharedUiState.value.minCounterValue == 100)
            setStatusNeedCalibration()
        else this@BlsSharedViewModel._sharedUiState.update { oldState ->
            oldState.copy(
                isCalibrationNeed = false,
            )
        }
    }


    /**
     * This property is declared after sharedUiState, so that flow is already set when this
     * initializer runs. Eagerly starts collecting in viewModelScope at construction, and the value
     * is an empty FirmwareUiState until the first mapped item arrives.
     */
    val firmwareUiState = FirmwareStateMapFlow(sharedUiState)
        .stateIn(viewModelScope, SharingStarted.Eagerly, FirmwareUiState())
}
