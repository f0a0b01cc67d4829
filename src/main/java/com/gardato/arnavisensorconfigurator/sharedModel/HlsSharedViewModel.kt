/*
 * Holds the state and BLE operations for an HLS fuel level sensor screen. It keeps three separate
 * flows: sensor values parsed from BLE, an editable copy of the settings form, and the fuel table
 * being recorded. collectData feeds incoming characteristic data and write results into the shared
 * state. readData requests every missing characteristic, and readSettingsV1/readSettingsV2 copy
 * the parsed values into the form. saveSettings patches cached characteristic byte arrays with the
 * form values and writes them back. Writing settings needs a cached HLS_SETTINGS block and an
 * 8-byte password previously given to auth or confirmed.
 */
package com.gardato.arnavisensorconfigurator.sharedModel

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.Intent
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
import com.gardato.arnavisensorconfigurator.state.FuelTableViewState
import com.gardato.arnavisensorconfigurator.state.HlsSensorSettingsViewState
import com.gardato.arnavisensorconfigurator.state.HlsSensorSharedState
import java.io.File
import java.io.OutputStream
import java.util.Locale
import kotlin.math.abs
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
import kotlinx.serialization.json.Json

/**
 * Plugs the HLS characteristic registry and the "HLS_OTA" log tag into the generic fuel table
 * sensor base class. It also implements FuelTableSensorScreenModel so fuel-table screens can call
 * the overrides below.
 */
class HlsSharedViewModel(
    private val application: Application,
) : FuelTableSensorViewModel<HlsSensorSharedState>(
    application = application,
    characteristics = SensorCharacteristicsRegistry.HLS,
    otaLogTag = "HLS_OTA",
), FuelTableSensorScreenModel {

    /**
     * Password accepted by changePassword but not yet adopted. It stays pending until
     * confirmLastPassword moves it into lastPassword. An empty string means nothing is pending.
     */
    private var lastEnteredPassword: String = ""

    /**
     * Password that saveSettingsV1 embeds in every settings write. It must encode to exactly 8
     * UTF-8 bytes, or saveSettingsV1 returns without writing. So settings cannot be saved until
     * auth or confirmLastPassword has supplied such a value.
     */
    private var lastPassword: String = ""
    /**
     * -1 is a sentinel: the first call to checkStabilizationStatus only records a level and
     * decides nothing.
     */
    private var lastFuelLevel: Int = -1 // Значение уровня топлива в предыдущем шаге
    var isAnalyticsDataSent: Boolean = false
    var dataHash: Int = 0
    var infoHash: Int = 0
    var settingsHash: Int = 0
    var settingsV2Hash: Int = 0
    var sensorBatteryInformationServiceHash: Int = 0
    var sensorHardwareRevisionHash: Int = 0
    var sensorFirmwareRevisionHash: Int = 0

    // Состояние данных датчика по BLE.
    override val _sharedUiState = MutableStateFlow(HlsSensorSharedState())
    /**
     * Read-only view for observers; every change in this class goes through update on the mutable
     * flow.
     */
    override val sharedUiState: StateFlow<HlsSensorSharedState> = _sharedUiState.asStateFlow()

    // Состояние настроек HLS датчика.
    private val _settingsUiState = MutableStateFlow(HlsSensorSettingsViewState())
    /**
     * Holds the user's unsaved edits. Nothing here reaches the sensor until saveSettings runs.
     * readSettingsV1 and readSettingsV2 overwrite these fields with the sensor's current values.
     */
    val settingsUiState = _settingsUiState.asStateFlow()

    // Состояние таблицы уровней.
    private val _tableUiState = MutableStateFlow(FuelTableViewState())
    /**
     * Table rows, numeric step, raw step text and comment. These are used by the table editor, the
     * text export and local storage.
     */
    override val tableUiState: StateFlow<FuelTableViewState> = _tableUiState.asStateFlow()

    // Общее состояние OTA/прошивки для отображения overlay независимо от вкладки.
    val firmwareUiState: StateFlow<FirmwareUiState> = HlsFirmwareStateMapFlow(sharedUiState)
        .stateIn(viewModelScope, SharingStarted.Eagerly, FirmwareUiState())

    ///=== PASSWORD ===///
    /**
     * Авторизация с указанным паролем
     */
    override fun auth(password: String) {
        // Stored before the write so later settings saves reuse it. It is stored even when no
        // connection exists and nothing is sent. The write result is not awaited here.
        lastPassword = password
        val newPasswordData = password.toByteArray(Charsets.UTF_8)
        bleDeviceConnection?.writeCharacteristic(
            uuid = SensorsCharacteristicsUuidService.HLS_PASSWORD.uuid,
            data = newPasswordData
        )
    }

    /**
     * Подтверждение последнего введенного пароля
     */
    override fun confirmLastPassword() {
        // Only acts when changePassword left a pending value. Clearing it afterwards makes a
        // second call a no-op instead of reapplying the same password.
        if (lastEnteredPassword.isNotEmpty()) {
            lastPassword = lastEnteredPassword
            lastEnteredPassword = ""
        }
    }

    ///=== POPUPS ===///
    /**
     * Убирает флаг обновления настроек
     */
    override fun clearSettingsUpdatedFlag() {
        // Resets the nullable flag to null, so it no longer carries a true or false result for the
        // popup.
        _sharedUiState.update {
            it.copy(isSettingsUpdated = null)
        }
    }

    /**
     * Убирает флаг отправки команды
     */
    override fun clearCommandSentFlag() {
        _sharedUiState.update {
            it.copy(isCommandSent = null)
        }
    }

    /**
     * Убирает флаг успешного изменения пароля
     */
    override fun clearPasswordConfirmedPopupStatus() {
        _sharedUiState.update {
            it.copy(passwordConfirmedPopupStatus = null)
        }
    }

    ///=== SETTINGS ===///
    /**
     * Запоминает хеш текущих значений счетчиков.
     */
    fun checkpointSettingsData() {
        _sharedUiState.update {
            // Fingerprints the counters the sensor reported, not the form values. For example, max
            // 1000000 and min 100 hash the string "1000000:100". The colon keeps pairs like 12/3
            // and 1/23 from producing the same text.
            it.copy(lastData = "${sharedUiState.value.maxCounterValue}:${sharedUiState.value.minCounterValue}".hashCode())
        }
    }

    /**
     * Очищает сохраненный хеш значений счетчиков.
     */
    fun clearLastCheckpointSettingsData() {
        _sharedUiState.update {
            it.copy(lastData = null)
        }
    }

    /**
     * Проверяет, изменились ли данные по сравнению с последним сохраненным состоянием.
     */
    fun isLastCheckpointSettingsDataChanged(): Boolean {
        // Rebuilds the same "max:min" hash and compares it to the checkpoint. With no checkpoint
        // it always reports a change. Example: a checkpoint at 900:50 followed by a sensor report
        // of 950:50 gives a different hash, so this returns true.
        val currentHash = "${sharedUiState.value.maxCounterValue}:${sharedUiState.value.minCounterValue}".hashCode()
        val lastLastData = sharedUiState.value.lastData
        if (lastLastData == null || currentHash != lastLastData) {
            return true
        }
        // Only reached when a checkpoint exists and matches the current counters.
        return false
    }

    /**
     * Сохраняет последнюю использованную команду.
     */
    fun setLastUsedCommand(command: SensorCommands?) {
        // Passing null clears the remembered command.
        _sharedUiState.update {
            it.copy(lastUsedCommand = command)
        }
    }

    ///=== COUNTERS VALIDATOR ===///
    /**
     * Сбрасывает ошибку ввода значений счетчиков.
     */
    fun clearCounterValidationError() {
        _sharedUiState.update {
            it.copy(counterValidationError = null)
        }
    }

    /**
     * The numeric value and the raw text live in separate fields, and no setter updates the other
     * one. Callers must set both to keep them consistent.
     */
    fun onMaxCounterValueChanged(value: Int) {
        _settingsUiState.update { it.copy(maxCounterValue = value) }
    }

    fun setMaxCounterRawValue(value: String) {
        _settingsUiState.update { it.copy(maxCounterRawValue = value) }
    }

    fun onMinCounterValueChanged(value: Int) {
        _settingsUiState.update { it.copy(minCounterValue = value) }
    }

    fun setMinCounterRawValue(value: String) {
        _settingsUiState.update { it.copy(minCounterRawValue = value) }
    }

    /**
     * Сохраняет все настройки на устройстве, если значения счетчиков верны.
     */
    fun saveSettings() {
        // Проверяем, что минимальный счетчик меньше максимального.
        if (settingsUiState.value.minCounterValue >= settingsUiState.value.maxCounterValue) {
            // Устанавливаем флаг ошибки при неверных значениях счетчиков.
            _sharedUiState.update {
                // Validation uses the form values. Example: min 500 and max 500 fails, and nothing
                // is written to the sensor.
                it.copy(counterValidationError = true)
            }
        } else {
            // Сохраняем настройки на устройстве.
            saveSettingsV1()
            // The V2 flag is set only by readData, when the HLS_SETTINGS_V2 characteristic exists
            // on the device. saveSettingsV1 can return silently on missing data, a short buffer or
            // a wrong-length password, and this V2 save and the refresh below still run.
            if (sharedUiState.value.isSettingsV2Supported) {
                saveSettingsV2()
            }
            // Drops the cached INFO data so that the next readData pass reads it again after the
            // settings change.
            refreshInfoData()
        }
    }

    ///=== FUEL TABLE ===///
    /**
     * Сохраняет данные таблицы уровней в файл и открывает диалог отправки.
     */
    override fun shareFuelTableData(context: Context) {
        // The export text and the file name are built from the current state at the time of the
        // call.
        val tableData = prepareFuelTableDataText()
        val fileName = getFileName()
        // Written into cacheDir. A file with the same name, meaning the same MAC and comment, is
        // overwritten.
        val file = File(context.cacheDir, fileName)
        file.bufferedWriter().use { it.write(tableData) }
        // FileProvider requires the authority string to match a provider declared in the manifest.
        // getUriForFile throws IllegalArgumentException for a file outside that provider's
        // configured paths.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.provider",
            file
        )
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, uri)
            type = "text/plain"
            // Without this grant the receiving app could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // A chooser with a null title, so the system default title is shown.
        context.startActivity(Intent.createChooser(sendIntent, null))

        // Send analytics data in background
        CoroutineScope(Dispatchers.IO).launch {
            AnalyticsDataService.sendFuelTableData(
                sensorMac = sharedUiState.value.sensorAddress,
                items = tableUiState.value.rows,
                comment = tableUiState.value.comment
            )
        }
    }

    /**
     * Сохраняет данные таблицы уровней в файл и сохраняет его на устройстве.
     */
    override fun saveFuelTableDataToDownloads(context: Context) {
        // Builds the same text and file name as shareFuelTableData, but stores the file through
        // MediaStore instead of sharing it.
        val tableData = prepareFuelTableDataText()
        val fileName = getFileName()
        // Save the file directly to the Downloads folder using MediaStore
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
            // RELATIVE_PATH and MediaStore.Downloads are APIs from Android 10 (API 29) onward.
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val contentResolver = context.contentResolver
        // A null insert result or a null output stream means no file is written. No error is
        // raised, and the analytics upload below still runs.
        val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
        if (uri != null) {
            contentResolver.openOutputStream(uri)?.use { os: OutputStream ->
                os.write(tableData.toByteArray(charset = Charsets.UTF_8))
            }
        }

        // Send analytics data in background
        CoroutineScope(Dispatchers.IO).launch {
            AnalyticsDataService.sendFuelTableData(
                sensorMac = sharedUiState.value.sensorAddress,
                items = tableUiState.value.rows,
                comment = tableUiState.value.comment
            )
        }
    }

    /**
     * The comment appears in the exported text header and is part of the file name built by
     * getFileName.
     */
    override fun setFuelTableComment(comment: String) {
        _tableUiState.update {
            it.copy(comment = comment)
        }
    }

    override fun setFuelTableRawStep(step: TextFieldValue) {
        // Input longer than three characters is rejected and the previous value is kept, so the
        // field ignores that keystroke. For example, "999" is accepted and "1000" is not. This
        // method does not parse the text; the numeric step is set only by setFuelTableStep.
        if (step.text.length > 3) return
        _tableUiState.update {
            it.copy(stepRaw = step)
        }
    }

    override fun setFuelTableRawStepSelectionToEnd() {
        // A collapsed range at the text length puts the cursor after the last character. For "25"
        // the selection becomes TextRange(2).
        val value = tableUiState.value.stepRaw.let {
            TextFieldValue(it.text, TextRange(it.text.length))
        }
        _tableUiState.update {
            it.copy(stepRaw = value)
        }
    }

    override fun setFuelTableStep(step: Int) {
        _tableUiState.update {
            it.copy(step = step)
        }
    }

    override fun addFuelTableRow() {
        // The first row always gets 0 litres, whatever the step. Each later row gets the previous
        // row's litres plus step: with step 10 and rows at 0 and 10, the new row is 20. The level
        // is the current sensor fuelValue. The row is marked stable when no stabilization is
        // flagged at that moment.
        val lastLitres = tableUiState.value.rows.lastOrNull()?.litres ?: 0
        _tableUiState.update {
            val rawValue = lastLitres + it.step
            val newLitres = if (tableUiState.value.rows.isEmpty()) 0 else rawValue
            it.copy(
                rows = it.rows + FuelTableRowData(
                    litres = newLitres,
                    level = sharedUiState.value.fuelValue,
                    isStable = sharedUiState.value.isStabilizationNeed.not()
                )
            )
        }
    }

    /**
     * Удаляет последнюю строку таблицы.
     */
    override fun removeLastFuelTableRow() {
        // On an empty table, dropLast returns an empty list, so the call does nothing.
        _tableUiState.update { state ->
            state.copy(rows = state.rows.dropLast(1))
        }
    }

    /**
     * Очищает все строки таблицы.
     */
    override fun clearFuelTable() {
        // Only the rows are cleared; the step and the comment are kept.
        _tableUiState.update { state ->
            state.copy(rows = emptyList())
        }
    }

    ///=== COMMANDS ===///
    /**
     * Перезагружает устройство.
     */
    override fun restartCommand() {
        // Sent as a BLE write without response, so the sensor sends no acknowledgement, unlike the
        // other commands below. The single byte selects the command on HLS_COMNMAND.
        val restartCommand = byteArrayOf(0x01)
        bleDeviceConnection?.writeCharacteristicWithoutResponse(SensorsCharacteristicsUuidService.HLS_COMNMAND.uuid, restartCommand)
    }

    /**
     * Отправляет команду «пустой бак».
     */
    fun sendEmptyStatusCommand() {
        // Uses a write with response on the same command characteristic; the one-byte payload
        // picks the command.
        val emptyStatusCommand = byteArrayOf(0x05)
        bleDeviceConnection?.writeCharacteristic(SensorsCharacteristicsUuidService.HLS_COMNMAND.uuid, emptyStatusCommand)
    }

    /**
     * Отправляет команду «полный бак».
     */
    fun sendFullStatusCommand() {
        val fullStatusCommand = byteArrayOf(0x06)
        bleDeviceConnection?.writeCharacteristic(SensorsCharacteristicsUuidService.HLS_COMNMAND.uuid, fullStatusCommand)
    }

    /**
     * Отправляет команду калибровки без топлива.
     */
    fun sendCalibrateWithoutFuelCommand() {
        val calibrateWithoutFuelCommand = byteArrayOf(0x10)
        bleDeviceConnection?.writeCharacteristic(SensorsCharacteristicsUuidService.HLS_COMNMAND.uuid, calibrateWithoutFuelCommand)
    }

    ///=== PASSWORD ===///
    /**
     * Изменяет пароль устройства.
     */
    override fun changePassword(password: String) {
        // Patches the last cached HLS_SETTINGS block instead of building a new one, so every other
        // setting is written back unchanged. The block must already have been read and hold at
        // least 32 bytes.
        val data = bleDeviceConnection?.characteristicData?.value?.get(SensorsCharacteristicsUuidService.HLS_SETTINGS.uuid)

        if (data == null) {
            if (AppInfoService.isDebug) {
                Log.e(AppInfoService.applicationId, "[HLS_SETTINGS] Received data is null")
            }
            return
        }

        if (data.size < 32) {
            if (AppInfoService.isDebug) {
                Log.e(AppInfoService.applicationId, "[HLS_SETTINGS] Received data is too small")
            }
            return
        }

        // Edits a copy, so the cached array keeps the sensor's last reported contents.
        val newData = data.copyOf()
        val newPasswordData = password.toByteArray(Charsets.UTF_8)

        // The check counts bytes, not characters. "12345678" passes, four Cyrillic letters (two
        // bytes each) also pass, and "1234567" fails.
        if (newPasswordData.size != 8) {
            if (AppInfoService.isDebug) {
                Log.e(AppInfoService.applicationId, "[HLS_SETTINGS] New password must be exactly 8 bytes")
            }
            return
        }

        // Сохраняем новый пароль
        lastEnteredPassword = password
        // The password occupies bytes 14..21 of the block, the same offsets saveSettingsV1 uses.
        for (i in newPasswordData.indices) {
            newData[14 + i] = newPasswordData[i]
        }

        // The new password only becomes lastPassword when confirmLastPassword is called.
        bleDeviceConnection?.writeCharacteristic(SensorsCharacteristicsUuidService.HLS_SETTINGS.uuid, newData)

        CoroutineScope(Dispatchers.IO).launch {
            AnalyticsDataService.sendSensorNewPassword(sharedUiState.value.sensorAddress, password)
        }
    }

    ///=== DATA ===///
    /**
     * Собирает данные датчика с BLE подключения.
     */
    override fun collectData() {
        // Each collect runs in its own coroutine because collecting one flow suspends
        // indefinitely. If bleDeviceConnection is null at this moment, nothing is collected and
        // nothing here retries.
        collectConnectionLifecycle()

        viewModelScope.launch {
            bleDeviceConnection?.characteristicData?.collect(HlsDataCollector(this@HlsSharedViewModel))
        }
        viewModelScope.launch {
            bleDeviceConnection?.characteristicWriteStatus?.collect(HlsWriteStatusCollector(this@HlsSharedViewModel))
        }
    }

    override fun readData() {
        // Only characteristics missing from the cache are requested. refreshInfoData relies on
        // this by removing HLS_INFO from the cache.
        val characteristicCanReadData = listOf(
            SensorsCharacteristicsUuidService.HLS_DATA,
            SensorsCharacteristicsUuidService.HLS_SETTINGS,
            SensorsCharacteristicsUuidService.HLS_SETTINGS_V2,
            SensorsCharacteristicsUuidService.HLS_INFO,
            SensorsCharacteristicsUuidService.SENSOR_FIRMWARE_REVISION,
            SensorsCharacteristicsUuidService.SENSOR_HARDWARE_REVISION,
            SensorsCharacteristicsUuidService.SENSOR_BATTERY_INFORMATION_SERVICE,
        )

        // A null connection makes the containsKey comparison false, so every read is skipped. The
        // reads run one after another, and each waits only until its request is accepted, not
        // until data arrives.
        characteristicCanReadData.forEach { characteristic ->
            if (bleDeviceConnection
                    ?.characteristicData
                    ?.value
                    ?.containsKey(characteristic.uuid) == false
            ) {
                // runBlocking blocks the calling thread for as long as the retries last. If OTA
                // firmware mode is already active, the loop body never runs.
                runBlocking {
                    // Повторяем чтение, пока запрос не будет принят или не начнется OTA.
                    while (sharedUiState.value.ota.isOTAFirmwareMode.not()) {
                        // A null connection compares as null == false, which is false, so it
                        // counts as accepted and ends the loop. Only an explicit false result
                        // triggers the 500 ms retry.
                        val isReadRefused = bleDeviceConnection?.readSingleCharacteristic(characteristic.uuid) == false
                        if (isReadRefused) {
                            delay(500L)
                        } else {
                            break
                        }
                    }
                }
            }
        }

        // Checked whether or not the reads above succeeded. It can only turn V2 support on;
        // nothing here turns it off.
        val hlsSettingsV2Exist = bleDeviceConnection?.isCharacteristicExist(SensorsCharacteristicsUuidService.HLS_SETTINGS_V2.uuid) == true

        if (hlsSettingsV2Exist) {
            enableSettingsV2()
        }
    }

    /**
     * Читает "старые" настройки HLS датчика и обновляет их отображение в UI.
     */
    fun readSettingsV1() {
        // Степень фильтрации
        val counterValueFilter = sharedUiState.value.levelFilterValue
        // Минимальный уровень
        val lowValue = sharedUiState.value.minLevelValue
        // Максимальный уровень
        val highValue = sharedUiState.value.maxLevelValue
        // RS485 mode
        val rs485mode = sharedUiState.value.rs485ModeValue
        // Freq mode
        val freqmode = sharedUiState.value.freqModeValue
        // Сетевой адрес
        val netAddress = sharedUiState.value.netAddressValue
        // Счетчик полного бака
        val maxCounterValue = sharedUiState.value.maxCounterValue
        // Счетчик пустого бака
        val minCounterValue = sharedUiState.value.minCounterValue
        // Протокол передачи данных
        val protocol = sharedUiState.value.protocolValue

        // Overwrites any unsaved form edits with the sensor's values. The raw text fields are
        // regenerated from the numbers, and the sensor's maxLevelValue becomes maxLevelSelected.
        _settingsUiState.update {
            it.copy(
                // Значение протокола передачи данных
                protocolSelected = protocol,
                // Значение счетчика пустого бака
                minCounterValue = minCounterValue,
                minCounterRawValue = minCounterValue.toString(),
                // Значение счетчика полного бака
                maxCounterValue = maxCounterValue,
                maxCounterRawValue = maxCounterValue.toString(),
                // Значение сетевого адреса
                netAddressValue = netAddress,
                netAddressRawValue = netAddress.toString(),
                // Значение RS485 mode
                rs485ModeSelected = rs485mode,
                // Значение Freq mode
                freqModeSelected = freqmode,
                // Значение степени фильтрации
                levelFilterValue = counterValueFilter,
                // Значение минимального уровня
                minLevelValue = lowValue,
                // Значение максимального уровня
                maxLevelSelected = highValue
            )
        }
    }

    /**
     * Читает "новые" настройки HLS датчика и обновляет их отображение в UI.
     */
    fun readSettingsV2() {
        // Значение настройки интервала обновления
        val advInterval = sharedUiState.value.advIntervalValue
        // Значение настройки мощности передачи
        val advPower = sharedUiState.value.advPowerValue

        // Copies the two V2 values without checking isSettingsV2Supported.
        _settingsUiState.update {
            it.copy(
                // Значение настройки интервала обновления
                advIntervalValue = advInterval,
                // Значение настройки мощности передачи
                advPowerSelected = advPower
            )
        }
    }

    /**
     * Сохраняет данные таблицы уровней в локальное хранилище.
     */
    override fun saveTableDataToLocalStorage() {
        // Формируем данные таблицы уровней
        val newTableData = FuelTableData(
            _tableUiState.value.step,
            _tableUiState.value.rows,
            _tableUiState.value.comment
        )

        // Конвертируем data класс в JSON через kotlinx.serialization.
        val jsonData = Json.encodeToString(FuelTableData.serializer(), newTableData)

        // Логируем данные таблицы уровней, если включен режим отладки.
        if (AppInfoService.isDebug) Log.d(AppInfoService.applicationId, "Save fuel table data: $jsonData")

        // Сохраняем таблицу уровней в локальное хранилище.
        LocalStorageService.saveData("fuel_table_data", jsonData)
    }

    /**
     * Загружает данные таблицы уровней из локального хранилища.
     */
    override fun loadTableDataFromLocalStorage() {
        // Загружаем таблицу уровней из локального хранилища.
        val jsonData = LocalStorageService.getData("fuel_table_data")

        // Логируем данные таблицы уровней, если включен режим отладки.
        if (AppInfoService.isDebug) Log.d(AppInfoService.applicationId, "Load fuel table data: $jsonData")

        // Если данные не пустые, то конвертируем их в data класс и сохраняем в состоянии таблицы уровней.
        if (jsonData != null) {
            // decodeFromString throws a SerializationException for JSON that does not match
            // FuelTableData, and this method does not catch it.
            val tableData: FuelTableData = Json.decodeFromString(FuelTableData.serializer(), jsonData)
            // The stored rows replace the current ones entirely. The raw step text is rebuilt from
            // the numeric step, because only the number is persisted.
            _tableUiState.update {
                it.copy(
                    step = tableData.step,
                    stepRaw = TextFieldValue(tableData.step.toString()),
                    rows = tableData.rows,
                    comment = tableData.comment
                )
            }
        }
    }

    /**
     * Запрашивает обновление информации об устройстве по BLE.
     */
    override fun refreshInfoData() {
        // This only clears the cache entry and the flag; the actual read happens on a later
        // readData call.
        bleDeviceConnection?.removeCharacteristicData(SensorsCharacteristicsUuidService.HLS_INFO.uuid)

        _sharedUiState.update {
            it.copy(isInfoReceived = false)
        }
    }

    ///=== PRIVATE ===///
    /**
     * Сохраняет настройки HLS датчика.
     */
    private fun saveSettingsV1() {
        // Layout written here: byte 0 filter, 1-2 high level, 3-4 low level, 5-8 full counter,
        // 9-12 empty counter, 13 protocol, 14-21 password, 23 net address, 24 RS485 mode, 25 freq
        // mode. Multi-byte values are little-endian. All other bytes are sent back exactly as they
        // were read.
        val data = bleDeviceConnection?.characteristicData?.value?.get(SensorsCharacteristicsUuidService.HLS_SETTINGS.uuid)

        if (data == null) {
            if (AppInfoService.isDebug) {
                Log.e(AppInfoService.applicationId, "[HLS_SETTINGS] Received data is null")
            }
            return
        }

        // Each guard only logs, and only in debug builds. The caller cannot tell that nothing was
        // written.
        if (data.size < 32) {
            if (AppInfoService.isDebug) {
                Log.e(AppInfoService.applicationId, "[HLS_SETTINGS] Received data is too small")
            }
            return
        }

        val newData = data.copyOf()
        // Uses lastPassword, not the password being changed, so a save always authenticates with
        // the last adopted password.
        val newPasswordData = lastPassword.toByteArray(Charsets.UTF_8)

        if (newPasswordData.size != 8) {
            if (AppInfoService.isDebug) {
                Log.e(AppInfoService.applicationId, "[HLS_SETTINGS] New password must be exactly 8 bytes")
            }
            return
        }

        // Сохраняем пароль
        for (i in newPasswordData.indices) {
            newData[14 + i] = newPasswordData[i]
        }

        // Сохраняем протокол передачи данных.
        newData[13] = _settingsUiState.value.protocolSelected.toByte()
        // Сохраняем степень фильтрации.
        newData[0] = _settingsUiState.value.levelFilterValue.toByte()
        // Минимальный уровень.
        val lowValue = _settingsUiState.value.minLevelValue
        // Максимальный уровень.
        val highValue = _settingsUiState.value.maxLevelSelected
        // The level bytes are written only when the low level is 1 and the high level is one of
        // the offered options; otherwise the sensor's old values are kept.
        // onMaxLevelSelectedChanged always sets the low level to 1. Example: high 291 (0x0123)
        // gives byte 1 = 0x23 and byte 2 = 0x01.
        if (lowValue == 1 && _settingsUiState.value.maxLevelOptions.containsKey(highValue)) {
            newData[3] = (lowValue and 0xFF).toByte()
            newData[4] = (lowValue shr 8 and 0xFF).toByte()
            newData[1] = (highValue and 0xFF).toByte()
            newData[2] = (highValue shr 8 and 0xFF).toByte()
        }

        // Сохраняем счетчик полного бака.
        val maxValue = _settingsUiState.value.maxCounterValue
        // Little-endian split: 1000000 is 0x000F4240, which gives bytes 5..8 = 0x40, 0x42, 0x0F,
        // 0x00. toByte keeps only the low 8 bits of each shifted value.
        newData[5] = (maxValue and 0xFF).toByte()
        newData[6] = (maxValue shr 8 and 0xFF).toByte()
        newData[7] = (maxValue shr 16 and 0xFF).toByte()
        newData[8] = (maxValue shr 24 and 0xFF).toByte()
        // Сохраняем счетчик пустого бака.
        val minValue = _settingsUiState.value.minCounterValue
        // Same split for the empty counter: 100 (0x64) gives bytes 9..12 = 0x64, 0x00, 0x00, 0x00.
        newData[9] = (minValue and 0xFF).toByte()
        newData[10] = (minValue shr 8 and 0xFF).toByte()
        newData[11] = (minValue shr 16 and 0xFF).toByte()
        newData[12] = (minValue shr 24 and 0xFF).toByte()
        // Сохраняем сетевой адрес.
        newData[23] = _settingsUiState.value.netAddressValue.toByte()

        // Сохраняем настройки RS485 mode.
        newData[24] = _settingsUiState.value.rs485ModeSelected.toByte()
        // Сохраняем настройки Freq mode.
        newData[25] = _settingsUiState.value.freqModeSelected.toByte()

        // The whole block, at least 32 bytes, is written in one operation.
        bleDeviceConnection?.writeCharacteristic(
            uuid = SensorsCharacteristicsUuidService.HLS_SETTINGS.uuid,
            data = newData
        )
    }

    /**
     * Сохраняет настройки V2 HLS датчика.
     */
    private fun saveSettingsV2() {
        // The V2 block must be cached and hold at least 60 bytes. Only bytes 0 and 1 change; the
        // rest are echoed back as read.
        val data = bleDeviceConnection?.characteristicData?.value?.get(SensorsCharacteristicsUuidService.HLS_SETTINGS_V2.uuid)

        if (data == null) {
            if (AppInfoService.isDebug) {
                Log.e(AppInfoService.applicationId, "[HLS_SETTINGS_V2] Received data is null")
            }
            return
        }

        if (data.size < 60) {
            if (AppInfoService.isDebug) {
                Log.e(AppInfoService.applicationId, "[HLS_SETTINGS_V2] Received data is too small")
            }
            return
        }

        val newData = data.copyOf()

        // Сохраняем данные интервала широковещательных пакетов.
        newData[0] = settingsUiState.value.advIntervalValue.toByte()
        // Сохраняем данные мощности широковещательных пакетов.
        newData[1] = settingsUiState.value.advPowerSelected.toByte()

        bleDeviceConnection?.writeCharacteristic(
            uuid = SensorsCharacteristicsUuidService.HLS_SETTINGS_V2.uuid,
            data = newData
        )
    }

    /**
     * Включает настройки V2 для HLS датчика.
     */
    private fun enableSettingsV2() {
        // Only ever sets the flag to true; no code here sets it back to false.
        _sharedUiState.update {
            it.copy(isSettingsV2Supported = true)
        }
    }

    ///=== PUBLIC ===///
    /**
     * Вычисляет процент заполнения бака в зависимости от уровня жидкости.
     */
    fun calcFuelPercent(value: Int): Int {
        // Values above max give 100, values below min give 0, and values in between scale linearly
        // and truncate. With min 100 and max 1100, a value of 600 gives 50. If min equals max and
        // the value equals both, the float division is 0/0 = NaN and toInt() gives 0.
        return when {
            value > sharedUiState.value.maxLevelValue -> 100
            value < sharedUiState.value.minLevelValue -> 0
            else -> (((value - sharedUiState.value.minLevelValue).toFloat() / (sharedUiState.value.maxLevelValue - sharedUiState.value.minLevelValue)) * 100).toInt()
        }
    }

    ///=== PROTOCOL ===///
    /**
     * Обновляет протокол.
     */
    fun onProtocolSelectedChanged(protocol: Int) {
        _settingsUiState.update { it.copy(protocolSelected = protocol) }
    }

    /**
     * Обновляет состояние раскрытия списка протоколов.
     */
    fun onProtocolExpandedChanged(isExpanded: Boolean) {
        _settingsUiState.update { it.copy(protocolExpanded = isExpanded) }
    }

    ///=== ADVANCED POWER ===///
    /**
     * Обновляет мощность рекламы.
     */
    fun onAdvPowerSelectedChanged(value: Int) {
        _settingsUiState.update { it.copy(advPowerSelected = value) }
    }

    /**
     * Обновляет состояние раскрытия дропдауна мощности рекламы.
     */
    fun onAdvPowerExpandedChanged(isExpanded: Boolean) {
        _settingsUiState.update { it.copy(advPowerExpanded = isExpanded) }
    }

    ///=== ADVANCED INTERVAL ===///
    /**
     * Обновляет значение интервала рекламы.
     */
    fun onAdvIntervalValueChanged(value: Int) {
        // saveSettingsV2 writes this as a single byte at offset 0.
        _settingsUiState.update { it.copy(advIntervalValue = value) }
    }

    ///=== MAX LEVEL ===///
    /**
     * Обновляет максимальный уровень и устанавливает минимальный уровень в 1.
     */
    fun onMaxLevelSelectedChanged(maxLevel: Int) {
        // Forcing the low level to 1 here satisfies the lowValue == 1 condition in saveSettingsV1,
        // which lets the level bytes be written.
        _settingsUiState.update { it.copy(minLevelValue = 1, maxLevelSelected = maxLevel) }
    }

    /**
     * Обновляет состояние раскрытия списка настроек.
     */
    fun onMaxLevelExpandedChanged(isExpanded: Boolean) {
        _settingsUiState.update { it.copy(maxLevelExpanded = isExpanded) }
    }

    ///=== FREQ MODE ===///
    /**
     * Обновляет настройки freq mode.
     */
    fun onFreqModeSelectedChanged(value: Int) {
        _settingsUiState.update { it.copy(freqModeSelected = value) }
    }

    /**
     * Обновляет состояние раскрытия списка настроек freq mode.
     */
    fun onFreqModeExpandedChanged(isExpanded: Boolean) {
        _settingsUiState.update { it.copy(freqModeExpanded = isExpanded) }
    }

    ///=== RS485 MODE ===///
    /**
     * Обновляет настройки rs485 mode.
     */
    fun onRs485ModeSelectedChanged(value: Int) {
        _settingsUiState.update { it.copy(rs485ModeSelected = value) }
    }

    /**
     * Обновляет состояние раскрытия списка настроек rs485 mode.
     */
    fun onRs485ModeExpandedChanged(isExpanded: Boolean) {
        _settingsUiState.update { it.copy(rs485ModeExpanded = isExpanded) }
    }

    ///=== LEVEL FILTER ===///
    /**
     * Обновляет степень фильтрации.
     */
    fun onLevelFilterValueChanged(value: Int) {
        _settingsUiState.update { it.copy(levelFilterValue = value) }
    }

    ///=== NET ADDRESS ===///
    /**
     * Обновляет значение сетевого адреса.
     */
    fun onNetAddressValueChanged(value: Int) {
        // saveSettingsV1 stores this as a single byte at offset 23, so only its low 8 bits reach
        // the sensor.
        _settingsUiState.update { it.copy(netAddressValue = value) }
    }

    /**
     * Обновляет значение сырого сетевого адреса.
     */
    fun setNetAddressRawValue(value: String) {
        _settingsUiState.update { it.copy(netAddressRawValue = value) }
    }

    /**
     * The header values come from the sensor-reported shared state, not from the unsaved form. The
     * comment line appears only when a comment exists. A blank line then separates the header from
     * the tab-separated level/litres rows.
     */
    private fun prepareFuelTableDataText(): String {
        val currentDateTime = UtilsService.getCurrentDateTime()
        return buildString {
            append("MAC адрес: ")
            // Without a current device, the MAC line is left empty.
            append(bleDeviceConnection?.currentDevice?.address ?: "")
            append('\n')
            append("Дата: ")
            append(currentDateTime)
            append('\n')
            // Locale.US forces a dot as the decimal separator whatever the device locale, so
            // 23.456 is printed as "23.46".
            val mcuTempStr = String.format(Locale.US, "%.2f", sharedUiState.value.termValue)
            append("Температура: ")
            append("$mcuTempStr°C")
            append('\n')
            val sensorV = String.format(Locale.US, "%.2f", sharedUiState.value.sensorBatValue)
            append("Напряжение батареи: ")
            append("${sensorV}В")
            append('\n')
            val sensorFwStr = String.format(Locale.US, "%.1f", sharedUiState.value.sensorFwValue)
            append("Версия ПО датчика: ")
            append(sensorFwStr)
            append('\n')
            append("Версия ПО приложения: ")
            append(AppInfoService.appVersion)
            append('\n')
            // Фильтрация
            append("Степень фильтрации: ")
            append(sharedUiState.value.levelFilterValue)
            append('\n')
            // Пустой бак
            append("Счетчик \"Пустой\": ")
            append(sharedUiState.value.minCounterValue)
            append('\n')
            // Полный бак
            append("Счетчик \"Полный\": ")
            append(sharedUiState.value.maxCounterValue)
            append('\n')
            if (tableUiState.value.comment.isNotEmpty()) {
                append("Комментарий: ")
                append(tableUiState.value.comment)
                append('\n')
            }
            append('\n')
            append("Уровень\tЛитры")
            append('\n')
            // Rows are printed in the order they were added, with level first and litres second,
            // matching the column header.
            tableUiState.value.rows.forEach { row ->
                append(row.level)
                append('\t')
                append(row.litres)
                append('\n')
            }
        }
    }

    private fun getFileName(): String {
        // With no current device, a fixed placeholder address is used. The colons are stripped
        // either way.
        val macAddress = (bleDeviceConnection?.currentDevice?.address ?: "00:00:00:00:00:00").replace(":", "")
        // Newlines become spaces and slashes become dashes, so the comment stays a single file
        // name segment. For example, MAC AA:BB:CC:DD:EE:FF with comment "tank 1/2" gives
        // "AABBCCDDEEFF_tank 1-2.txt".
        val comment = if (tableUiState.value.comment.isNotEmpty()) "_" + tableUiState.value.comment.replace("\n", " ").replace("/", "-") else ""
        return "$macAddress$comment.txt"
    }

    /**
     * Проверяет статус стабилизации уровня топлива.
     */
    fun checkStabilizationStatus() {
        // The first call after creation only records the current level.
        if (lastFuelLevel == -1) {
            // Если это первый запуск, устанавливаем значение уровня.
            lastFuelLevel = sharedUiState.value.fuelValue
            return
        }

        // A change of more than 5 from the previous sample means the level is not yet stable.
        // Going from 200 to 206 flags stabilization; going from 200 to 205 sets CONNECTED.
        // setStatusConnected also clears isCalibrationNeed, so whichever of this method and
        // checkCalibrationStatus runs last decides that flag.
        val isStabilizationNeed = abs(sharedUiState.value.fuelValue - lastFuelLevel) > 5
        if (isStabilizationNeed) {
            setStatusNeedStabilization()
        } else {
            setStatusConnected()
        }
        // Обновляем значение уровня топлива.
        lastFuelLevel = sharedUiState.value.fuelValue
    }

    /**
     * Устанавливает ошибку на главном экране прибора.
     */
    fun setStatusSensorError() {
        // Also clears both the stabilization and calibration flags, so the error state is shown on
        // its own.
        _sharedUiState.update { state ->
            state.copy(
                connectionState = BleDeviceConnectionState.DEVICE_ERROR,
                isStabilizationNeed = false,
                isCalibrationNeed = false
            )
        }
    }

    /**
     * Устанавливает состояние необходимости стабилизации уровня жидкости.
     */
    private fun setStatusNeedStabilization() {
        _sharedUiState.update { state ->
            state.copy(
                connectionState = BleDeviceConnectionState.STABILIZATION,
                isStabilizationNeed = true,
                isCalibrationNeed = false
            )
        }
    }

    /**
     * Устанавливает состояние необходимости калибровки.
     */
    private fun setStatusNeedCalibration() {
        // Sets the calibration flag and clears the stabilization flag in a single update.
        _sharedUiState.update { state ->
            state.copy(
                connectionState = BleDeviceConnectionState.NEED_STABILIZATION,
                isStabilizationNeed = false,
                isCalibrationNeed = true
            )
        }
    }

    /**
     * Устанавливает состояние подключения к сенсору.
     */
    private fun setStatusConnected() {
        _sharedUiState.update { state ->
            state.copy(
                connectionState = BleDeviceConnectionState.CONNECTED,
                isStabilizationNeed = false,
                isCalibrationNeed = false
            )
        }
    }

    /**
     * Проверяет статус калибровки.
     */
    fun checkCalibrationStatus() {
        // Each counter counts as calibrated only when it differs from its fixed value: 1000000 for
        // full and 100 for empty. Example: max 1000000 with min 250 still needs calibration.
        val isFullTankCalibrationFilled = sharedUiState.value.maxCounterValue != 1000000
        val isEmptyTankCalibrationFilled = sharedUiState.value.minCounterValue != 100

        if (isFullTankCalibrationFilled && isEmptyTankCalibrationFilled) {
            // The success branch only clears isCalibrationNeed and leaves connectionState
            // untouched.
            _sharedUiState.update { state ->
                state.copy(isCalibrationNeed = false)
            }
        } else {
            setStatusNeedCalibration()
        }
    }

    /**
     * Each apply* override below copies one value into the shared state and changes nothing else.
     */
    override fun applySensorAddress(address: String) {
        _sharedUiState.update {
            it.copy(sensorAddress = address)
        }
    }

    override fun applyConnectionState(state: BleDeviceConnectionState) {
        _sharedUiState.update {
            it.copy(connectionState = state)
        }
    }

    override fun applyRequestServices(isRequestServices: Boolean) {
        _sharedUiState.update {
            it.copy(isRequestServices = isRequestServices)
        }
    }

    override fun applySensorSig(value: Int) {
        _sharedUiState.update {
            it.copy(sensorSigValue = value)
        }
    }

    /**
     * Resets the confirmation to null, so no result carries over to the next connection.
     */
    override fun clearPasswordConfirmedOnDisconnect() {
        _sharedUiState.update {
            it.copy(isPasswordConfirmed = null)
        }
    }
}
