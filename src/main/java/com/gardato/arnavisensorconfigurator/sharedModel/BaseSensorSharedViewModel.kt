/*
 * Runs the BLE connection lifecycle and the OTA firmware update shared by sensor view models, and
 * leaves sensor-specific state writes to abstract hooks. connect builds a BleDeviceConnection and
 * calls collectData before connecting. collectConnectionLifecycle launches collectors that map
 * connection flows onto those hooks and, while connected, poll RSSI and readData once a second. An
 * OTA run needs image info first: getCurrentImageInfo marks the command as INFORMATION, and
 * handleOtaResponse stores the parsed reply. startOTALoading then runs step 1 (erase); after that,
 * the current OTACurrentCommand in the shared ota state decides whether a reply passed to
 * handleOtaResponse starts step 2 (program and verify) or step 3 (end).
 */
package com.gardato.arnavisensorconfigurator.sharedModel

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.data.OTACurrentImageInfo
import com.gardato.arnavisensorconfigurator.enums.OTAChipType
import com.gardato.arnavisensorconfigurator.enums.OTACommand
import com.gardato.arnavisensorconfigurator.enums.OTAImageType
import com.gardato.arnavisensorconfigurator.service.AppInfoService
import com.gardato.arnavisensorconfigurator.service.BleDeviceConnection
import com.gardato.arnavisensorconfigurator.service.OTACommandUtilService
import com.gardato.arnavisensorconfigurator.service.SensorCharacteristics
import com.gardato.arnavisensorconfigurator.service.SensorsCharacteristicsUuidService
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.service.byteArrayToHexString
import com.gardato.arnavisensorconfigurator.state.HasOtaState
import com.gardato.arnavisensorconfigurator.state.OtaState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Shared base for sensor view models: BLE connection wiring, the
 * connection-lifecycle collectors and the OTA firmware update engine.
 * Sensor-specific behaviour is reached through abstract hooks and the
 * [SensorCharacteristics] constructor argument.
 *
 * @param S the sensor's ui-state type.
 * @param characteristics the sensor's BLE UUID map.
 * @param otaLogTag log tag used for all OTA log lines.
 */
abstract class BaseSensorSharedViewModel<S : HasOtaState<S>>(
    application: Application,
    protected val characteristics: SensorCharacteristics,
    private val otaLogTag: String,
) : AndroidViewModel(application) {
    /**
     * Replaced on each connect and null before the first; with it null, every call through it is
     * skipped, and the result checks below treat that as failure.
     */
    var bleDeviceConnection: BleDeviceConnection? = null
    /**
     * The RSSI and readData polling loop; the isConnected collector cancels it on every emission,
     * so that collector keeps a single loop.
     */
    protected var readDataJob: Job? = null

    // State flow of the subclass; the OTA engine updates its nested `ota` state.
    abstract val _sharedUiState: MutableStateFlow<S>

    /**
     * Called by connect after the connection object exists and before its connect() is issued.
     */
    protected abstract fun collectData()

    /**
     * Called on the IO dispatcher once a second while connected, right after the RSSI read
     * request.
     */
    protected abstract fun readData()

    /**
     * Receives CONNECTION_ERROR or CONNECTING from the error flow, and CONNECTED once isConnected
     * turns true.
     */
    protected abstract fun applyConnectionState(state: BleDeviceConnectionState)

    /**
     * Receives the bound device's address, or a fallback of zeros when there is no connection or
     * device, each time collectConnectionLifecycle runs.
     */
    protected abstract fun applySensorAddress(address: String)

    protected abstract fun applyRequestServices(isRequestServices: Boolean)

    /**
     * Called for every false isConnected emission, after the polling loop has been cancelled.
     */
    protected abstract fun clearPasswordConfirmedOnDisconnect()

    /**
     * Receives every value emitted by bluetoothDeviceRssi.
     */
    protected abstract fun applySensorSig(value: Int)

    /** Atomically rewrites only the nested `ota` state. */
    protected fun updateOta(transform: (OtaState) -> OtaState) {
        // MutableStateFlow.update reruns the lambda if another writer changes the value in
        // between, so writes from IO coroutines and the main thread don't overwrite each other.
        _sharedUiState.update { it.withOta(transform(it.ota)) }
    }

    /**
     * Holds whichever OTA step coroutine was launched last, and stopOTALoading cancels it.
     */
    protected var OTAJob: Job? = null
    /**
     * Set only from a parsed INFORMATION reply and not reset by startOTALoading; step 1 reads chip
     * type, image type, offset and block size from it, and step 2 only checks that it is set.
     */
    private var OTACurrentImageInfo: OTACurrentImageInfo? = null
    /**
     * A new instance is made at the start of every run; step 1 gives it the chip's address base
     * and step 2 the MTU before frames are built.
     */
    protected var OTACommandUtilService: OTACommandUtilService =
        OTACommandUtilService()
    /**
     * Flash address the image starts at; step 1 chooses it, and step 2 adds each frame's file
     * offset to it.
     */
    private var OTAStartAddress = 0
    /**
     * Image bytes parsed in step 1, which step 2 walks by offset for both the program and the
     * verify pass.
     */
    private var OTAFileData: ByteArray = ByteArray(0)

    /**
     * Open so a sensor can send a different erase frame; nBlocks is the image size rounded up to
     * whole blocks.
     */
    protected open fun otaEraseCommand(
        startAddress: Int,
        nBlocks: Int,
    ): ByteArray = OTACommandUtilService.getEraseCommand(startAddress, nBlocks)

    /**
     * Open for the same reason; step 3 sends this frame to finish the run.
     */
    protected open fun otaEndCommand(): ByteArray = OTACommandUtilService.getEndCommand()

    /** Bind BLE to the chosen device, start collecting, and kick off connect. */
    fun connect(bluetoothDevice: BluetoothDevice): Unit {
        // collectData runs before connect() is called, so any collectors it launches exist before
        // connection events begin.
        bleDeviceConnection = BleDeviceConnection(getApplication(), bluetoothDevice)
        collectData()
        bleDeviceConnection?.connect()
    }

    protected fun collectConnectionLifecycle() {
        // The fallback covers both a missing connection and a missing current device.
        val address = bleDeviceConnection?.currentDevice?.address ?: "00:00:00:00:00:00"
        applySensorAddress(address)

        // Each flow is looked up when its coroutine starts, so a collector stays bound to that
        // connection object, and a null connection ends the coroutine at once.
        viewModelScope.launch {
            // A false value maps to CONNECTING, so any emission from this flow moves the state.
            bleDeviceConnection?.isConnectionError?.collect { connectionError ->
                applyConnectionState(
                    if (connectionError) BleDeviceConnectionState.CONNECTION_ERROR else BleDeviceConnectionState.CONNECTING,
                )
            }
        }

        viewModelScope.launch {
            bleDeviceConnection?.isRequestServices?.collect { isRequestServices ->
                applyRequestServices(isRequestServices)
            }
        }

        // Drop the confirmed password once the device disconnects. Once discovery ends the sensor
        // counts as connected: DATA notifications are switched on, and off the main thread its
        // RSSI and every characteristic missing from characteristicData are read once a second, so
        // values dropped to be re-read come back.
        viewModelScope.launch {
            // Cancelling first keeps repeated connect/disconnect emissions from stacking polling
            // loops.
            bleDeviceConnection?.isConnected?.collect { isConnected ->
                readDataJob?.cancel()
                if (!isConnected) clearPasswordConfirmedOnDisconnect()
                else {
                    applyConnectionState(BleDeviceConnectionState.CONNECTED)
                    bleDeviceConnection?.subscribeCharacteristic(characteristics.data.uuid)
                    // isActive ends the loop once the job is cancelled, and delay also throws on
                    // cancellation, so at most one more iteration runs.
                    readDataJob = viewModelScope.launch(Dispatchers.IO) {
                        while (isActive) {
                            bleDeviceConnection?.readRemoteRssi()
                            readData()
                            delay(1000)
                        }
                    }
                }
            }
        }
        viewModelScope.launch {
            bleDeviceConnection?.bluetoothDeviceRssi?.collect { sensorRssi ->
                applySensorSig(sensorRssi)
            }
        }
    }

    // Firmware version is encoded in the last two characters, in tenths.
    fun getFw(data: ByteArray?): Double = if (data !== null) {
        // Example: bytes reading "V12" give "12", then 12f, then 1.2; a tail that doesn't parse,
        // such as "ab", or a value like "-5" gives 0.0; data shorter than two characters is parsed
        // whole.
        val ver =
            String(data, Charsets.UTF_8).takeLast(2).toFloatOrNull() ?: 0f
        if (ver > 0f) (ver / 10f).toDouble() else 0.0
    } else {
        0.0
    }

    fun isDeviceFirmwareSupported(): Boolean {
        // Looks only for the OTA characteristic; with no connection the answer is false.
        val ota = SensorsCharacteristicsUuidService.OTA_CHARACTERISTIC
        val isExist = bleDeviceConnection?.isCharacteristicExist(ota.uuid) ?: false
        return isExist
    }

    fun getCurrentImageInfo(): Unit {
        // Frame asking the device for its current image info; handleOtaResponse parses the reply.
        val data = OTACommandUtilService.getImageInfoCommand2()
        val ota = SensorsCharacteristicsUuidService.OTA_CHARACTERISTIC
        val firmwareRevision = SensorsCharacteristicsUuidService.SENSOR_FIRMWARE_REVISION
        bleDeviceConnection?.writeCharacteristicWithCallback(
            uuid = ota.uuid,
            data = data,
            callback = {
                updateOta {
                    // Set before the reads, so that when handleOtaResponse is given the reply, it
                    // parses it as image info.
                    it.copy(OTACurrentCommand = OTACommand.INFORMATION)
                }
                val readArr = listOf(ota, firmwareRevision)
                readArr.forEach {
                    // runBlocking makes the OTA and firmware-revision reads go one after the
                    // other, blocking the callback's thread until each returns.
                    runBlocking {
                        bleDeviceConnection?.readCharacteristicBlocking(it.uuid)
                    }
                }
            },
        )
    }

    fun setFirmwareMode(isOtaMode: Boolean): Unit {
        updateOta { it.copy(isOTAFirmwareMode = isOtaMode) }
        if (isOtaMode) {
            // OTA mode turns DATA notifications off, and leaving it turns them back on.
            bleDeviceConnection?.unsubscribeCharacteristic(characteristics.data.uuid)
        } else {
            bleDeviceConnection?.subscribeCharacteristic(characteristics.data.uuid)
        }
    }

    fun startOTALoading(
        context: Context,
        fileUri: Uri,
    ): Unit {
        // Progress and any earlier error are reset before the coroutine starts, so the UI shows
        // the new run at 0%.
        updateOta { it.copy(isOTAFirmwareLoading = true, OTAFirmwareLoadingProgress = "0%", OTAErrorMessage = null) }
        // Cancels any earlier run's coroutine before a new one is assigned.
        OTAJob?.cancel()
        // Paired with setSingleReadWrite(false) in stopOTALoading, which every failure path and
        // step 3 call.
        bleDeviceConnection?.setSingleReadWrite(true)
        OTACommandUtilService = OTACommandUtilService()
        // Step 1 runs off the main thread because it parses the file and does a blocking write, a
        // delay and a read.
        OTAJob = viewModelScope.launch(Dispatchers.IO) {
            OTAProgramStep1(context, fileUri)
        }
    }

    fun dismissOTAErrorMessage(): Unit =
        updateOta {
            // Resetting the command to STOP means a later OTA reply only reaches the logging
            // branch of handleOtaResponse.
            it.copy(OTAErrorMessage = null, OTACurrentCommand = OTACommand.STOP)
        }

    fun clearOTACurrentCommand(): Unit {
        updateOta { it.copy(OTACurrentCommand = OTACommand.STOP) }
    }

    protected fun stopOTALoading(): Unit {
        // In this class, END_PRE is set only by step 3 before its end write, so a run that reaches
        // it finishes as END; any other stop, failures included, reports STOP.
        updateOta { ota ->
            ota.copy(
                isOTAFirmwareLoading = false,
                OTACurrentCommand =
                    if (ota.OTACurrentCommand == OTACommand.END_PRE) {
                        OTACommand.END
                    } else {
                        OTACommand.STOP
                    },
            )
        }
        bleDeviceConnection?.setSingleReadWrite(false)
        // When called from inside the running OTA job, cancel only marks the coroutine; each
        // caller returns right after on its own.
        OTAJob?.cancel()
    }

    private fun OTAProgramStep1(
        context: Context,
        fileUri: Uri,
    ) {
        Log.d(AppInfoService.applicationId, "[$otaLogTag] STEP 1")

        // The image info comes only from an INFORMATION reply. Without it the run stops here
        // before any write.
        val image = OTACurrentImageInfo ?: return stopOTALoading()
        // The erase frame below already encodes its address in the chip's units.
        OTACommandUtilService.updateAddressBase(image.chipType)
        // CH579 takes the address from the device's image info: image A goes at the reported
        // offset, and any other image type at 0. Other chips read it from the hex file, and a
        // parse error ends the run with the exception's message.
        val startAddress = if (image.chipType == OTAChipType.CH579) {
            when (image.imageType) {
                OTAImageType.A -> image.offset
                else -> 0
            }
        } else {
            try {
                OTACommandUtilService.parseHexFileStartAddress(context, fileUri)
            } catch (e: Exception) {
                updateOta { it.copy(OTAErrorMessage = e.message) }
                stopOTALoading()
                return
            }
        }
        OTAStartAddress = startAddress

        val byteBuffer = try {
            // Any exception while parsing the image ends the run, and its message becomes the
            // error shown.
            OTACommandUtilService.parseHexFile(context, fileUri)
        } catch (e: Exception) {
            updateOta { it.copy(OTAErrorMessage = e.message) }
            stopOTALoading()
            return
        }

        OTAFileData = byteBuffer.array()
        // The buffer's capacity is the size that sets nBlocks; e.g. 10000 bytes with a 4096-byte
        // block gives (10000 + 4095) / 4096 = 3 blocks.
        val fileSize = byteBuffer.capacity()
        val nBlocks = (fileSize + image.blockSize - 1) / image.blockSize
        val eraseCommand = otaEraseCommand(OTAStartAddress, nBlocks)
        Log.d(
            AppInfoService.applicationId,
            "[$otaLogTag] Erase command: " + (eraseCommand.byteArrayToHexString()),
        )
        // A synchronous write, so its failure is known before the command moves to ERASE.
        val eraseSuccess =
            bleDeviceConnection?.syncWriteSingleCharacteristic(
                SensorsCharacteristicsUuidService.OTA_CHARACTERISTIC.uuid,
                eraseCommand,
            ) ?: false

        if (!eraseSuccess) {
            updateOta { it.copy(OTAErrorMessage = "Erase failed (write)") }
            stopOTALoading()
            return
        }

        // Switched only after the write succeeds; the ERASE reply then starts step 2 from
        // handleOtaResponse.
        updateOta {
            it.copy(
                OTACurrentCommand = OTACommand.ERASE,
            )
        }

        // Give the BLE stack time to finish the erase write before reading.
        runBlocking {
            delay(500)
        }

        // Only a failed read request is handled here; the erase result itself is checked when the
        // reply reaches handleOtaResponse.
        val eraseReadSuccess =
            bleDeviceConnection?.readSingleCharacteristic(
                SensorsCharacteristicsUuidService.OTA_CHARACTERISTIC.uuid,
            ) ?: false
        if (!eraseReadSuccess) {
            updateOta { it.copy(OTAErrorMessage = "Erase failed (read)") }
            stopOTALoading()
            return
        }
        Log.d(
            AppInfoService.applicationId,
            "[$otaLogTag] Erase command sent, waiting for response...",
        )
    }

    /**
     * Runs on IO after a good erase reply: it writes the whole image frame by frame, sends verify
     * frames over the same ranges, then asks for the VERIFY result.
     */
    private fun OTAProgramStep2(): Unit {
        Log.d(AppInfoService.applicationId, "[$otaLogTag] STEP 2")
        updateOta {
            it.copy(
                OTACurrentCommand = OTACommand.PROGRAM,
            )
        }
        // Without stored image info, both loops are skipped and the run goes straight to the
        // VERIFY read.
        val ota = OTACurrentImageInfo
        if (ota != null) {
            updateOta {
                it.copy(OTAFirmwareLoadingProgress = "0%")
            }

            // 23 is the BLE default ATT MTU, used when no connection is bound.
            val mtu = bleDeviceConnection?.mtu ?: 23
            val maxPacket =
                OTACommandUtilService.getSpecificMaxPacketForOTAAlign(mtu)
            // The service gets the MTU before any program or verify frame is built.
            OTACommandUtilService.updateMTU(mtu)

            var offset = 0
            while (offset < OTAFileData.size) {
                // Each pass asks the service how many file bytes the frame at this offset covers
                // and advances by that, so frame sizes may vary.
                val programLength =
                    OTACommandUtilService.getProgrammeLength2(OTAFileData, offset)
                val dataPart =
                    OTACommandUtilService.getProgrammeCommand2(
                        OTAStartAddress + offset,
                        OTAFileData,
                        offset,
                    )
                // The returned count must equal the frame length; a short count, or null with no
                // connection, ends the run.
                val writeSize = bleDeviceConnection?.writeCharacteristic(
                    uuid = SensorsCharacteristicsUuidService.OTA_CHARACTERISTIC.uuid,
                    data = dataPart,
                    length = dataPart.size,
                    packetLen = maxPacket,
                )

                if (writeSize == null || writeSize != dataPart.size) {
                    updateOta { it.copy(OTAErrorMessage = "Programme failed (write)") }
                    stopOTALoading()
                    return
                }
                offset += programLength
                // Progress follows bytes of the file consumed, not bytes sent, since the frames
                // also carry an address.
                updateOta {
                    it.copy(
                        OTAFirmwareLoadingProgress = "${
                            UtilsService.getPercentByValue(
                                offset,
                                OTAFileData.size,
                            )
                        }%",
                    )
                }
            }
            // Progress restarts at 0%, so the verify pass reports its own percentage over the same
            // file.
            updateOta {
                it.copy(
                    OTAFirmwareLoadingProgress = "0%",
                    OTACurrentCommand = OTACommand.PROGRAM_VERIFY,
                )
            }
            offset = 0
            while (offset < OTAFileData.size) {
                val verifyLength =
                    OTACommandUtilService.getVerifyLength2(OTAFileData, offset)
                val verifyPart =
                    OTACommandUtilService.getVerifyCommand2(
                        OTAStartAddress + offset,
                        OTAFileData,
                        offset,
                    )
                // Verify frames go out with the same packet limit as program frames, and a short
                // write fails the run the same way.
                val verifySize = bleDeviceConnection?.writeCharacteristic(
                    SensorsCharacteristicsUuidService.OTA_CHARACTERISTIC.uuid,
                    verifyPart,
                    verifyPart.size,
                    maxPacket,
                )
                if (verifySize == null || verifySize != verifyPart.size) {
                    updateOta {
                        it.copy(OTAErrorMessage = "Verify failed (write)")
                    }
                    stopOTALoading()
                    return
                }
                offset += verifyLength
                updateOta {
                    it.copy(
                        OTAFirmwareLoadingProgress = "${
                            UtilsService.getPercentByValue(
                                offset,
                                OTAFileData.size,
                            )
                        }%",
                    )
                }
            }
        }

        // Let the last verify write settle before reading the VERIFY response.
        runBlocking {
            delay(500)
        }
        // VERIFY is set before the read, so the reply reaches the branch that starts step 3.
        updateOta {
            it.copy(
                OTACurrentCommand = OTACommand.VERIFY,
            )
        }
        val verifyReadSuccess =
            bleDeviceConnection?.readSingleCharacteristic(
                SensorsCharacteristicsUuidService.OTA_CHARACTERISTIC.uuid,
            ) ?: false
        if (!verifyReadSuccess) {
            updateOta { it.copy(OTAErrorMessage = "Verify failed (read)") }
            stopOTALoading()
        }
    }

    /**
     * Runs after a good VERIFY reply and writes the end frame; END_PRE is set first, so
     * stopOTALoading reports END on success.
     */
    private fun OTAProgramStep3(): Unit {
        Log.d(AppInfoService.applicationId, "[$otaLogTag] STEP 3")
        updateOta {
            it.copy(
                OTACurrentCommand = OTACommand.END_PRE,
            )
        }
        val endCommand = otaEndCommand()
        val endSuccess =
            bleDeviceConnection?.writeSingleCharacteristic(
                SensorsCharacteristicsUuidService.OTA_CHARACTERISTIC.uuid,
                endCommand,
            ) ?: false
        if (!endSuccess) {
            // STOP is set before stopOTALoading, so a failed end write is not reported as END.
            updateOta {
                it.copy(
                    OTACurrentCommand = OTACommand.STOP,
                    OTAErrorMessage = "End failed (write)",
                )
            }
            stopOTALoading()
            return
        }
        stopOTALoading()
    }

    /** Route an OTA notification to the right engine step. */
    fun handleOtaResponse(response: ByteArray) {
        // Runs for every reply before the command is checked, whichever branch follows.
        bleDeviceConnection?.removeCharacteristicData(SensorsCharacteristicsUuidService.OTA_CHARACTERISTIC.uuid)
        // The current command decides how the bytes are read; a reply arriving under STOP, or
        // under any command not listed, is only logged.
        when (_sharedUiState.value.ota.OTACurrentCommand) {
            OTACommand.INFORMATION -> {
                Log.d(
                    AppInfoService.applicationId,
                    "[$otaLogTag] INFORMATION response received",
                )
                val imageInfo =
                    OTACommandUtilService.parseImageFromResponse(response)
                // A reply that doesn't parse leaves the command at INFORMATION and the stored
                // image info unchanged.
                if (imageInfo != null) {
                    OTACurrentImageInfo = imageInfo
                    updateOta {
                        it.copy(
                            OTAChipType = imageInfo.chipType.name,
                            OTAImageType = imageInfo.imageType.name,
                            OTACurrentCommand = OTACommand.STOP,
                        )
                    }
                }
            }

            OTACommand.ERASE -> {
                Log.d(
                    AppInfoService.applicationId,
                    "[$otaLogTag] ERASE response received",
                )
                Log.d(
                    AppInfoService.applicationId,
                    "[$otaLogTag] response data: ${response.byteArrayToHexString()}",
                )
                if (!OTACommandUtilService.parseEraseResponse(response)) {
                    updateOta { it.copy(OTAErrorMessage = "Erase failed") }
                    stopOTALoading()
                    return
                }
                // Step 2 gets its own IO coroutine and becomes OTAJob, so stopOTALoading now
                // cancels it.
                OTAJob =
                    viewModelScope.launch(Dispatchers.IO) {
                        OTAProgramStep2()
                    }
            }

            OTACommand.VERIFY -> {
                Log.d(
                    AppInfoService.applicationId,
                    "[$otaLogTag] VERIFY response received",
                )
                Log.d(
                    AppInfoService.applicationId,
                    "[$otaLogTag] response data: ${response.byteArrayToHexString()}",
                )
                // A failed verify result ends the run before the end frame is ever sent.
                if (!OTACommandUtilService.parseVerifyResponse(response)) {
                    updateOta {
                        it.copy(OTAErrorMessage = "Verify failed")
                    }
                    stopOTALoading()
                    return
                }
                // Step 3 also replaces OTAJob, so a stop during the end write targets it.
                OTAJob =
                    viewModelScope.launch(Dispatchers.IO) {
                        OTAProgramStep3()
                    }
            }

            else -> {
                Log.d(
                    AppInfoService.applicationId,
                    "[$otaLogTag] Unknown OTA response received: ${_sharedUiState.value.ota.OTACurrentCommand.name} -> " +
                        (response.byteArrayToHexString()),
                )
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Disconnects when the view model is cleared; the collectors and OTA job in viewModelScope
        // are cancelled along with that scope.
        bleDeviceConnection?.disconnect()
    }
}
