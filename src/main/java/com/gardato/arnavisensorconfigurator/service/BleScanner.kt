/*
 * Scans for BLE sensors that advertise any of six service UUIDs and turns each newly seen
 * advertiser into a BleDevice appended to a StateFlow list. startScanning checks for a Bluetooth
 * manager and the runtime scan permissions, builds one ScanFilter per service and starts a
 * low-latency scan. Its callback classifies each result by advertised service, then parses the
 * manufacturer-specific data on an IO coroutine to fill in battery, firmware, the mini flag and a
 * sensor reading. isScanning and bleDevices are the state that observers read. Devices persist
 * across scans and are deduplicated by address, and only clearDevices empties the list.
 */
package com.gardato.arnavisensorconfigurator.service

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.gardato.arnavisensorconfigurator.data.BasDeviceMiniData
import com.gardato.arnavisensorconfigurator.data.BgsDeviceMiniData
import com.gardato.arnavisensorconfigurator.data.BleDevice
import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import com.gardato.arnavisensorconfigurator.data.BlsDeviceMiniData
import com.gardato.arnavisensorconfigurator.data.BrsDeviceMiniData
import com.gardato.arnavisensorconfigurator.data.BtsDeviceMiniData
import com.gardato.arnavisensorconfigurator.data.HlsDeviceMiniData
import com.gardato.arnavisensorconfigurator.interfaces.BleDeviceMiniData
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * On API 31 and later only BLUETOOTH_SCAN is needed; older releases need BLUETOOTH_ADMIN plus fine
 * location. haveScanPermissions requires every entry in this array to be granted.
 */
val SCAN_PERMISSIONS: Array<String> = if (android.os.Build.VERSION.SDK_INT >= 31)
    arrayOf(android.Manifest.permission.BLUETOOTH_SCAN)
else
    arrayOf(
        android.Manifest.permission.BLUETOOTH_ADMIN,
        android.Manifest.permission.ACCESS_FINE_LOCATION,
    )

class BleScanner(context: Context) {

    // Permission checks go through the application context, not the context passed to the
    // constructor.
    private val appContext = context.applicationContext

    // Becomes true once startScan has been requested and false on stop or onScanFailed; an early
    // return from startScanning leaves it unchanged.
    val isScanning: MutableStateFlow<Boolean> = MutableStateFlow(false)
    // Only ever appended to or cleared, and each address appears at most once. Entries are never
    // refreshed, so rssi and readings come from the first advertisement that was accepted.
    val bleDevices: MutableStateFlow<List<BleDevice>> = MutableStateFlow(listOf())

    // Null when the system has no Bluetooth service; startScanning and stopScanning check it
    // before doing anything.
    private var bluetooth: BluetoothManager? = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?

    init {
        // Only logs; the instance stays usable, and its scan calls return early.
        if (bluetooth == null) {
            if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "bluetooth is not supported")
        }
    }

    // Null when there is no adapter or the LE scanner is unavailable, for example while Bluetooth
    // is off; callers then skip the scan call silently.
    private fun getScanner(): BluetoothLeScanner? {
        return bluetooth?.adapter?.bluetoothLeScanner
    }

    // Returns without scanning, with only a debug log, when the manager or permissions are
    // missing, so callers get no error signal.
    fun startScanning() {
        if (bluetooth == null) {
            if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "bluetooth is not supported")
            return
        }

        if (!haveScanPermissions()) {
            if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "no permissions for ble scanning")
            return
        }

        // No need to clear devices - we keep them persistent across scans

        // Settings
        val services = listOf(
            SensorsCharacteristicsUuidService.BLS_SENSOR_SERVICE,
            SensorsCharacteristicsUuidService.BRS_SENSOR_SERVICE,
            SensorsCharacteristicsUuidService.BTS_SENSOR_SERVICE,
            SensorsCharacteristicsUuidService.BAS_SENSOR_SERVICE,
            SensorsCharacteristicsUuidService.BGS_SENSOR_SERVICE,
            SensorsCharacteristicsUuidService.HLS_SENSOR_SERVICE,
        )
        // Low-latency mode scans continuously for the fastest discovery.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // One filter per service; Android reports a result that matches any one filter in the
        // list.
        val serviceFilters = services.map {
            ScanFilter.Builder()
                .setServiceUuid(it)
                .build()
        }

        // The same callback object must be passed to stopScan for the scan to be matched and
        // stopped.
        getScanner()?.startScan(serviceFilters, settings, scanCallback)
        isScanning.value = true
    }

    // Must be called with the same scanner state as startScanning; it stops the scan registered
    // with scanCallback.
    fun stopScanning() {
        if (bluetooth == null) {
            if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "bluetooth is not supported")
            return
        }

        // Without permission the platform scan is not stopped; only the flag is cleared.
        if (!haveScanPermissions()) {
            isScanning.value = false
            return
        }

        getScanner()?.stopScan(scanCallback)
        isScanning.value = false
    }

    // Shared by startScan and stopScan. Results can arrive repeatedly for the same device, and
    // they are filtered by address before and after parsing.
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            if (result == null) return

            // Check if atDevice is already in bleDevices (check by address only)
            val alreadyInList = bleDevices.value.any { it.address == result.device.address }
            // Early check avoids launching a coroutine for known devices; it does not catch two
            // results for the same address that are parsed at once, which the check inside update
            // handles.
            if (alreadyInList) return

            // Results without raw advertisement bytes are dropped before classification.
            if (result.scanRecord?.bytes == null) return

            // Found atDevice that is not in list yet
            // Check if at least one service

            val services = result.scanRecord?.serviceUuids
            // The first matching service in this order wins: an advertisement listing both BLS and
            // HLS services becomes BLS. A result with none of the six returns without adding
            // anything.
            val deviceType = when {
                services?.contains(SensorsCharacteristicsUuidService.BLS_SENSOR_SERVICE) == true ->
                    BleDeviceType.BLS
                services?.contains(SensorsCharacteristicsUuidService.BRS_SENSOR_SERVICE) == true ->
                    BleDeviceType.BRS
                services?.contains(SensorsCharacteristicsUuidService.BTS_SENSOR_SERVICE) == true ->
                    BleDeviceType.BTS
                services?.contains(SensorsCharacteristicsUuidService.BAS_SENSOR_SERVICE) == true ->
                    BleDeviceType.BAS
                services?.contains(SensorsCharacteristicsUuidService.BGS_SENSOR_SERVICE) == true ->
                    BleDeviceType.BGS
                services?.contains(SensorsCharacteristicsUuidService.HLS_SENSOR_SERVICE) == true ->
                    BleDeviceType.HLS
                else -> return
            }

            // Each accepted result is parsed in its own coroutine on the IO dispatcher, off the
            // scan callback thread.
            CoroutineScope(Dispatchers.IO).launch {

                // These defaults are kept when no record matches or a matched record is too short:
                // battery 0.0, firmware 0.0, not mini and no reading.
                var miniDataBattery = 0.0
                var firmwareVersion = 0.0
                var isMini = false
                var miniDataBytes = byteArrayOf()

                var deviceData: BleDeviceMiniData? = null

                // Devices without manufacturer specific data are not added
                val mandata = result.scanRecord?.manufacturerSpecificData ?: return@launch
                if (mandata.size() != 0) {
                    var foundSensor = false
                    // Each non-empty value's first byte is a record tag. miniDataBytes ends up
                    // holding the last entry inspected.
                    loop@ for (i in 0 until mandata.size()) {
                        val currentMinidata = mandata.valueAt(i)?.takeIf { it.isNotEmpty() } ?: continue
                        miniDataBytes = currentMinidata
                        // Bytes are signed, so tags and fields above 0x7F read as negative
                        // numbers; the full-scale value 0x80 reads as -128 further down.
                        when (currentMinidata[0].toInt()) {
                            // BLS mini
                            0x61 -> {
                                foundSensor = true
                                if (AppInfoService.isDebug) Log.i(AppInfoService.applicationId, "LLS mini, size ${currentMinidata.size}")
                                if (currentMinidata.size >= 4) {
                                    // Bytes 1-2 are a signed little-endian short, and byte 3 is
                                    // battery as a signed byte with no scaling. Example: 61 2C 01
                                    // 5A gives level 300.0 and battery 90.0.
                                    val level = ByteBuffer
                                        .wrap(currentMinidata.sliceArray(1..2))
                                        .order(ByteOrder.LITTLE_ENDIAN)
                                        .short.toDouble()
                                    deviceData = BlsDeviceMiniData(value = level)
                                    miniDataBattery = currentMinidata[3].toDouble()
                                    isMini = true
                                }
                                // Even a record too short to parse marks the sensor found and ends
                                // the search, so the device is added with null data.
                                break@loop
                            }
                            // BRS
                            0x64 -> {
                                foundSensor = true
                                if (AppInfoService.isDebug) Log.i(AppInfoService.applicationId, "RLY, size ${currentMinidata.size}")
                                if (currentMinidata.size >= 4) {
                                    // Byte 1 equal to 1 gives false, and any other value gives
                                    // true. Byte 2 is battery and byte 3 firmware, both in tenths;
                                    // isMini stays false. Example: 64 01 21 0F gives false,
                                    // battery 3.3 and firmware 1.5.
                                    deviceData = BrsDeviceMiniData(value = currentMinidata[1].toInt() != 1)
                                    firmwareVersion = currentMinidata[3].toDouble() / 10.0
                                    miniDataBattery = currentMinidata[2].toDouble() / 10.0
                                }
                                break@loop
                            }
                            // BTS mini
                            0x63 -> {
                                foundSensor = true
                                if (AppInfoService.isDebug) Log.i(AppInfoService.applicationId, "TMP mini, size ${currentMinidata.size}")
                                if (currentMinidata.size >= 6) {
                                    // Temperature in tenths of a degree, signed: bytes FB FF give
                                    // -5 and so -0.5. Battery is byte 5, unscaled.
                                    val celsius = ByteBuffer
                                        .wrap(currentMinidata.sliceArray(1..2))
                                        .order(ByteOrder.LITTLE_ENDIAN)
                                        .short.toFloat() / 10.0f
                                    deviceData = BtsDeviceMiniData(value = celsius.toDouble())
                                    miniDataBattery = currentMinidata[5].toDouble()
                                    isMini = true
                                }
                                break@loop
                            }
                            // HLS mini
                            0x68 -> {
                                foundSensor = true
                                if (AppInfoService.isDebug) Log.i(AppInfoService.applicationId, "HLS mini, size ${currentMinidata.size}")
                                if (currentMinidata.size >= 4) {
                                    val level = ByteBuffer
                                        .wrap(currentMinidata.sliceArray(1..2))
                                        .order(ByteOrder.LITTLE_ENDIAN)
                                        .short.toDouble()

                                    deviceData = HlsDeviceMiniData(
                                        value = level
                                    )

                                    // Battery is read unsigned and divided by 10: 0xC8 gives 200
                                    // and so 20.0. The BLS mini record uses a signed, unscaled
                                    // byte instead.
                                    miniDataBattery = ((currentMinidata[3].toInt() and 0xFF).toFloat() / 10.toFloat()).toDouble()
                                    isMini = true
                                }
                                break@loop
                            }
                            // BAS mini
                            0x65 -> {
                                foundSensor = true
                                // Set before the length check, so a short 0x65 record still marks
                                // the device as mini, with null data.
                                isMini = true
                                if (AppInfoService.isDebug) Log.i(AppInfoService.applicationId, "BAS mini, size ${currentMinidata.size}")
                                if (currentMinidata.size >= 10) {
                                    // Mode is the raw signed byte 1; battery is byte 9, unscaled.
                                    deviceData = BasDeviceMiniData(mode = currentMinidata[1].toInt())
                                    miniDataBattery = currentMinidata[9].toDouble()
                                    isMini = true
                                }
                                break@loop
                            }
                            // BAS
                            0x04 -> {
                                foundSensor = true
                                if (AppInfoService.isDebug) Log.i(AppInfoService.applicationId, "BAS, size ${currentMinidata.size}")
                                if (currentMinidata.size >= 12) {
                                    deviceData = BasDeviceMiniData(mode = currentMinidata[1].toInt())
                                    // Byte divided by Double yields a Double in tenths; bytes at
                                    // 0x80 or above come out negative.
                                    miniDataBattery = currentMinidata[10] / 10.0
                                    firmwareVersion = currentMinidata[11] / 10.0
                                }
                                break@loop
                            }
                            // BTS
                            0x03 -> {
                                foundSensor = true
                                if (AppInfoService.isDebug) Log.i(AppInfoService.applicationId, "TMP, size ${currentMinidata.size}")
                                if (currentMinidata.size >= 7) {
                                    // Same temperature encoding as the mini record, but here
                                    // battery (byte 5) and firmware (byte 6) are in tenths.
                                    val celsius = ByteBuffer
                                        .wrap(currentMinidata.sliceArray(1..2))
                                        .order(ByteOrder.LITTLE_ENDIAN)
                                        .short.toFloat() / 10.0f

                                    deviceData = BtsDeviceMiniData(value = celsius.toDouble())

                                    firmwareVersion = currentMinidata[6] / 10.0
                                    miniDataBattery = currentMinidata[5] / 10.0
                                }
                                break@loop
                            }
                            // BGS, keeps looking through the remaining entries
                            0x67 -> {
                                foundSensor = true
                                if (AppInfoService.isDebug) Log.i(AppInfoService.applicationId, "BGS, size ${currentMinidata.size}")
                                if (currentMinidata.size >= 10) {

                                    // Bytes 1-4 and 5-8 are little-endian IEEE floats for latitude
                                    // and longitude, and byte 9 is battery, unscaled. Firmware is
                                    // forced to 0.0.
                                    val lat = ByteBuffer
                                        .wrap(currentMinidata.sliceArray(1..4))
                                        .order(ByteOrder.LITTLE_ENDIAN)
                                        .float

                                    val lng = ByteBuffer
                                        .wrap(currentMinidata.sliceArray(5..8))
                                        .order(ByteOrder.LITTLE_ENDIAN)
                                        .float

                                    deviceData = BgsDeviceMiniData(lat = lat.toDouble(), lng = lng.toDouble())

                                    miniDataBattery = currentMinidata[9].toDouble()
                                    firmwareVersion = 0.0
                                }
                            }
                            // BLS
                            0x01 -> {
                                foundSensor = true
                                if (AppInfoService.isDebug) Log.i(AppInfoService.applicationId, "LLS, size ${currentMinidata.size}")
                                if (currentMinidata.size >= 12) {
                                    firmwareVersion = currentMinidata[5] / 10.0
                                    miniDataBattery = currentMinidata[3] / 10.0
                                    // Byte 11 selects the divisor; any other flag value marks the
                                    // scale as unknown with -1.
                                    val fullScale = when(currentMinidata[11].toInt()) {
                                        0 -> 1023
                                        -128 -> 4095
                                        else -> -1
                                    }

                                    val level = ByteBuffer.wrap(currentMinidata.sliceArray(1..2))
                                        .order(ByteOrder.LITTLE_ENDIAN)
                                        .short.toDouble()

                                    // Firmware comes from byte 5 in tenths, so byte 5 = 38 enables
                                    // the scale flag. Example: level 512 with flag 0 gives
                                    // 512/1023*100 ≈ 50.05%, while older firmware gives
                                    // 512/4095*100 ≈ 12.5%. An unknown scale or a level above it
                                    // yields -1.0.
                                    if (firmwareVersion >= 3.8) {
                                        val readingValue: Double = if (fullScale == -1 || level > fullScale) {
                                            -1.0
                                        } else {
                                            (level / fullScale) * 100.0
                                        }
                                        deviceData = BlsDeviceMiniData(value = readingValue)
                                    } else {
                                        // level is a Double, so the division is floating-point
                                        // rather than integer.
                                        val readingValue: Double = if (level > 4095) {
                                            -1.0
                                        } else {
                                            (level / 4095) * 100.0
                                        }
                                        deviceData = BlsDeviceMiniData(value = readingValue)
                                    }
                                }
                                break@loop
                            }
                            // HLS
                            0x08 -> {
                                foundSensor = true
                                if (AppInfoService.isDebug) Log.i(AppInfoService.applicationId, "HLS, size ${currentMinidata.size}")
                                if (currentMinidata.size >= 12) {

                                    firmwareVersion = currentMinidata[5] / 10.0
                                    // Battery is unsigned here, unlike the signed byte 3 of the
                                    // BLS record.
                                    miniDataBattery = ((currentMinidata[3].toInt() and 0xFF).toFloat() / 10.toFloat()).toDouble()

                                    val level = ByteBuffer
                                        .wrap(currentMinidata.sliceArray(1..2))
                                        .order(ByteOrder.LITTLE_ENDIAN)
                                        .short.toDouble()

                                    // Same scale rule as BLS, but applied regardless of firmware
                                    // version.
                                    val fullScale = when(currentMinidata[11].toInt()) {
                                        0 -> 1023
                                        -128 -> 4095
                                        else -> -1
                                    }

                                    deviceData = HlsDeviceMiniData(
                                        value = if (fullScale == -1 ||
                                            level > fullScale
                                        ) {
                                            -1.0
                                        } else {
                                            level / fullScale * 100.0
                                        }
                                    )
                                }
                                break@loop
                            }
                            else -> {
                                // Unknown tags leave foundSensor unchanged, and the loop moves on
                                // to the next entry.
                                if (AppInfoService.isDebug) Log.i(AppInfoService.applicationId, "Unknown data type: ${currentMinidata[0].toInt()}, size ${currentMinidata.size}")
                            }
                        }
                    }
                    // Data was present but no entry carried a known tag, so the device is not
                    // added. Contrast this with an empty map, which is added.
                    if (!foundSensor) {
                        if (AppInfoService.isDebug) Log.i(AppInfoService.applicationId, "No sensor found in manufacturer specific data")
                        return@launch
                    }
                }

                // update retries the lambda if the list changed concurrently, so this check always
                // runs against the latest list.
                bleDevices.update {
                    // An advertisement that came in while this one was parsed may have added it already.
                    if (it.any { device -> device.address == result.device.address }) return@update it
                    // A device with no name is stored under an empty string.
                    val newList = it + BleDevice(
                        name = result.device.name ?: "",
                        address = result.device.address,
                        rssi = result.rssi,
                        type = deviceType,
                        isMini = isMini,
                        fw = firmwareVersion,
                        bat = miniDataBattery,
                        scanResult = result,
                        advertiseData = miniDataBytes,
                        data = deviceData
                    )
                    newList
                }
            }

        }

        // Clears the flag so observers see that the scan stopped. This error is logged even
        // outside debug builds.
        override fun onScanFailed(errorCode: Int) {
            isScanning.value = false
            Log.e(AppInfoService.applicationId, "scan failed with error code $errorCode")
        }
    }

    // Returns false as soon as any single permission is not granted.
    private fun haveScanPermissions(): Boolean {
        SCAN_PERMISSIONS.forEach {
            if (appContext.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }

        return true
    }

    // Does not stop the scan. Devices seen before are accepted again on their next advertisement
    // and parsed afresh.
    fun clearDevices() {
        bleDevices.update { _ ->
            listOf()
        }
    }
}
