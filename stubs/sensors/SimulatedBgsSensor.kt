// Simulated BLE sensor: stand-in for a real BGS geo beacon, which keeps and broadcasts the coordinates it is set to.
package com.gardato.arnavisensorconfigurator.stubs.sensors

import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import com.gardato.arnavisensorconfigurator.service.SensorCharacteristicsRegistry
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

/**
 * SETTINGS: [0..3] latitude, [4..7] longitude (f32 LE), [16..23] password. DATA: the coordinates it holds.
 * INFO: counters, [20..21] battery V × 256, [22] error (1 = no measuring sensor). SETTINGS_V2: [0] interval,
 * [1] power, [2] advertising protocol. Advertisement: [0x67, latitude, longitude, battery %].
 */
class SimulatedBgsSensor internal constructor(address: String) :
    SimulatedSensor(BleDeviceType.BGS, address, SensorCharacteristicsRegistry.BGS, settingsSize = 32, hasSettingsV2 = true) {

    override val passwordOffset = 16

    init {
        firmware = "BGS-11"
        setCoordinates(55.7512f, 37.6184f)
        setPassword("00000000")
        settingsV2!![0] = 1
        settingsV2!![1] = 1
    }

    val latitude: Float @Synchronized get() = ByteBuffer.wrap(settings, 0, 4).order(ByteOrder.LITTLE_ENDIAN).float
    val longitude: Float @Synchronized get() = ByteBuffer.wrap(settings, 4, 4).order(ByteOrder.LITTLE_ENDIAN).float

    @Synchronized fun setCoordinates(latitude: Float, longitude: Float) {
        ByteBuffer.wrap(settings, 0, 8).order(ByteOrder.LITTLE_ENDIAN).putFloat(latitude).putFloat(longitude)
    }

    override fun data(): ByteArray = settings.copyOf(8)

    override fun info(): ByteArray = infoHead(23, 0)
        .putShort(20, (batteryVolts * 256).roundToInt().toShort())
        .put(22, error.toByte())
        .array()

    override fun manufacturerData(): ByteArray = byteArrayOf(0x67) + settings.copyOf(8) + byteArrayOf(batteryPercent.toByte())
}
