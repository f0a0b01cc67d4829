/*
 * Holds the shared UI state for a connected BLS sensor and turns firmware revision text into
 * numbers. BlsSharedViewModel exposes one MutableStateFlow of BlsSensorSharedState and fills it in
 * init with callbacks the UI invokes. It also keeps per-characteristic hash fields and received
 * flags that the data collector reads and writes as it applies BLE payloads. VersionCode compares
 * dotted version strings part by part, and getFw and isUpdateAvail use it to choose
 * firmware-dependent behaviour.
 */
package com.gardato.arnavisensorconfigurator.sharedModel

import android.annotation.SuppressLint
import android.content.Context
import com.gardato.arnavisensorconfigurator.parser.BlsSensorParser
import com.gardato.arnavisensorconfigurator.service.BleDeviceConnection
import com.gardato.arnavisensorconfigurator.state.BlsSensorSharedState
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import javax.inject.Inject

/**
 * Every method parses the wrapped text as integers, so any dot-separated part that is not a number
 * throws NumberFormatException.
 */
@JvmInline
internal value class VersionCode(private val versionName: String) {
    /**
     * Drops the dots and divides by 1000: "5.10" gives 510 / 1000 = 0.51 and "5.8" gives 0.058, so
     * this number loses the part boundaries that compareParts keeps.
     */
    fun value(): Float {
        return versionName.replace(".", "").toInt() / 1000f
    }

    fun isAfter(other: VersionCode): Boolean {
        return compareParts(other) > 0
    }

    fun isBefore(other: VersionCode): Boolean {
        return compareParts(other) < 0
    }

    fun isEqual(other: VersionCode): Boolean {
        return compareParts(other) == 0
    }

    /**
     * Compares numerically part by part and pads the shorter list with zeros. "5.10" against "5.8"
     * compares 5 with 5, then 10 with 8, and returns a positive value, while "5.8" equals "5.8.0".
     */
    private fun compareParts(other: VersionCode): Int {
        val a = versionName.split(".").map { it.toInt() }
        val b = other.versionName.split(".").map { it.toInt() }
        for (i in 0 until maxOf(a.size, b.size)) {
            val c = a.getOrElse(i) { 0 }.compareTo(b.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}

@SuppressLint("StaticFieldLeak")
@HiltViewModel
class BlsSharedViewModel @Inject constructor(
    private val context: Context,
) : BlsViewModel() {

    override val dataPacketSize: Int = 42

    override val _sharedUiState: MutableStateFlow<BlsSensorSharedState> = MutableStateFlow(
        BlsSensorSharedState()
    )

    override val sharedUiState: MutableStateFlow<BlsSensorSharedState>
        get() = _sharedUiState


    internal fun getFw(bytes: ByteArray): Double {
        // The slice covers the whole array, so the entire payload is decoded as US-ASCII.
        // substringAfter returns the whole string when "Suota " is absent, and the remainder must
        // then parse as a dotted version.
        val s = String(bytes.slice(0..<bytes.size).toByteArray(), Charsets.US_ASCII)
        val v = s.substringAfter("Suota ")
        val fw = VersionCode(v).value()
        // Firmware below "5.8" gets an offset of -110, otherwise 0.
        val firmwareFuelOffset: Int = if (VersionCode(v).isBefore(VersionCode("5.8"))) -110 else 0
        firmwareFuelOffsetThreshold = firmwareFuelOffset.toFloat()


        // Versions before 4.10 use getFW as it is, and later ones pass it through
        // unsignedToDouble. "4.9" counts as before "4.10" because 9 < 10 in the second part.
        val fwValue = if (VersionCode(v).isBefore(VersionCode("4.10"))) BlsSensorParser.getFW(bytes) else BlsSensorParser.unsignedToDouble(
            BlsSensorParser.getFW(bytes)
        )

        // Multiplies by 10 and truncates toward zero, so 5.87 becomes 58.0.
        return (fwValue * 10).toInt().toDouble()
    }

    fun isUpdateAvail(fw: String): Boolean {
        // The runtime field chooses which newest-version list is consulted. Only the first entry's
        // type is used, and an empty list passes null on to getLatestFirmware.
        val availFirmwareFor = if (sharedUiState.value.runtime ?: 0 > 3) {
            bleSensorInfo.newestSoftVersionDFU.firstOrNull()?.type
        } else {
            bleSensorInfo.newestSoftVersion.firstOrNull()?.type
        }
        val actualFirmwareVersion = context.getLatestFirmware(availFirmwareFor)

        // fw is the installed version as its text, such as "5.10", which VersionCode compares part
        // by part; a Float would print it as "5.1".
        return VersionCode(actualFirmwareVersion.version).isAfter(VersionCode(fw))
    }


    private var oldFuelValue = 0.0

    init {
        // The callbacks are stored in the state, so the UI sends commands and changes content
        // through state fields, and each closure captures this view model. Each send callback sets
        // the parameter on its command object before passing that object to sendCmd.
        _sharedUiState.update { state ->
            state.copy(
                onOpenSSingleBleConnectionClick = { you ->
                    with(this.bleSensorInfo) {
                        SSO(
                            you.parent.sensorAddress,
                            hasBattery = if (batId > 0) (batId == 1) else you.sensorBatValue > 0,
                            name = I18nTranslate.BleSSO
                        )
                    }
                    openSession(you)
                },
                onBleConnectionClick = {
                    singleDialogState = it
                },
                onContentTypeChange = { type ->
                    _sharedUiState.update { it.copy(contentType = type) }
                },
                sendOtaCmd = {
                    sendCmd(BlsOta.apply { setParameter(it) })
                },
                sendAdvCmd = {
                    sendCmd(BlsAdv.apply { setParameter(it) })
                },
                sendLevelCmd = {
                    sendCmd(BlsLevel.apply { setParameter(it) })
                },
                sendCounterCmd = {
                    sendCmd(BlsCounter.apply { setParameter(it) })
                },
                sendTimeCmd = {
                    sendCmd(BlsTime.apply { setParameter(it) })
                },
                onOtaStateChange = { mark ->
                    _sharedUiState.update { it.copy(imagesState = it.imagesState.copy(markImagesAsBlue = mark)) }
                },
                onDownloadNewSoft = {
                    _sharedUiState.update { it.copy(contentType = BlsSensorContent.IsDownloadNewSoft) }
                }
            )
        }
    }


    override var bleDeviceConnection: BleDeviceConnection? = null
    override var isDeviceConnected: Boolean = false
    override var singleDialogState = SingleDialogState()
    override var sharedDialogState = BlsUiState()
    override var lastOtaBlocks: Byte = 0
    override var lastOtaCrc: Byte = 0
    /**
     * The hash fields start at 0 and the collector compares them with bytes.hashCode(). A payload
     * whose hash is 0 matches the start value and is not applied.
     */
    override var infoHash: Int = 0
    override var otaHash: Int = 0
    override var settingsHash: Int = 0
    override var settingsV2Hash: Int = 0
    override var dataHash: Int = 0
    override var sensorSoftwareRevisionHash: Int = 0
    override var sensorFirmwareRevisionHash: Int = 0
    override var sensorBatteryInformationServiceHash: Int = 0
    /**
     * Set by the collector when it launches the analytics report; nothing here resets it.
     */
    override var isAnalyticsDataSent: Boolean = false
    override val bleTools = BleTools
    override var bleStatus: BleSensorStatus = BleSensorStatus.DISCONNECTED

    override val statusStabilizationFlow: MutableStateFlow<Boolean?> = MutableStateFlow(null)
    override var statusStabilizationJob: Job? = null
    override var infoValue: String = ""
    override var sensorName: String = ""
    /**
     * Stays 0 until getFw runs on a firmware payload.
     */
    override var firmwareFuelOffsetThreshold: Float = 0f

    override var boostPower: Int = 0
    override var boostSleep: Int = 0
    override var uartPort: Int = 0
    override var pullMode: Int = 0
    override var currentSingleSessionSensor: BleViewSensor? = null

    override var softwareRevisionStateFlow = MutableStateFlow<Int?>(null)

    /**
     * Builds a sensor entry from an address, battery flag and name, with battery 79 when
     * hasBattery is true and null otherwise.
     */
    class SSO(
        private val address: String,
        hasBattery: Boolean,
        name: String
    ) : BleViewSensor(
        name = name,
        address = address,
        modeType = ModeType.BLS_V3,
        battery = if (hasBattery) 79 else null
    ) {

        // RSSI and advertisement fields are fixed values. The constructor always passes
        // ModeType.BLS_V3, so the BLS manufacturer data branch is the one built here.
        override fun getBleScannedResult() = BleScannedResult(
            mac = address,
            deviceName = name,
            tagUUIDs = listOf(),
            rssiValue = -48,
            advertisementData = when (modeType) {
                ModeType.BLS_V3 -> ArnaviAdvertismentBlsManufactManage(
                    ArnaviAdvertismentBlsManufactModel(
                        0,
                        uartPort = 1,
                        lastCmd = 0,
                        battery = battery
                    )
                ).generateData()

                ModeType.BLE_SPLIT_UART_V1 -> ArnaviAdvertismentBleSplitUartManufactManage().getResult(
                    state = ArnaviAdvertismentBleSplitUartManufactModel(
                        preferedMode = PreferedMode.Bls,
                        lastUartBytes = 0,
                        isMobileConnected = false,
                        boot = false,
                    ))

                ModeType.VU -> ArnaviAdvertismentVuManufactManage().getResult(
                    state = ArnaviAdvertismentVuManufactModel(
                        batType = 1,
                        uartBytes = 0,
                        bleConnectAmount = 1,
                        reboots = 1,
                        bootMode = 1,
                        isCalibration = false
                    ))

                ModeType.FLS -> {
                    TODO()
                }
            }
        )
    }

}
