// Simulated BLE sensor: stand-in for a real BTS temperature sensor (with light level, magnet and wire inputs and an
// optional iBeacon block), as the app reads and configures it.
package com.gardato.arnavisensorconfigurator.stubs.sensors

import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import com.gardato.arnavisensorconfigurator.service.SensorCharacteristicsRegistry
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

/**
 * DATA: [0..1] °C × 128 (i16), [2..3] light 0..4095 | magnet << 14 | wire << 15. INFO (32 bytes): counters,
 * [20..21] battery V × 256, [22] error, [31] thermometer type. SETTINGS: [13] protocol (0 closed, 1 open, 2 mini),
 * [14..21] password. SETTINGS_V2: [0] interval, [1] power, [2] advertising protocol (1 = iBeacon),
 * [32..59] iBeacon block 1A FF 4C 00 02 15, UUID, major and minor (big-endian), C4 00.
 */
class SimulatedBtsSensor internal constructor(address: String) :
    SimulatedSensor(BleDeviceType.BTS, address, SensorCharacteristicsRegistry.BTS, settingsSize = 32, hasSettingsV2 = true) {

    @Volatile var temperature: Double = 23.5
    @Volatile var light: Int = 812
    @Volatile var magnet: Boolean = false
    @Volatile var wire: Boolean = false
    /** Thermometer type: 0 fault, 1/2 built-in, 3 external. */
    @Volatile var thermometerType: Int = 1
    /** Raw counter in INFO. */
    @Volatile var counter: Int = 0

    init {
        firmware = "BTS-15"
        settings[13] = 1
        setPassword("00000000")
        val v2 = settingsV2!!
        v2[0] = 1
        v2[1] = 1
        byteArrayOf(0x1A, 0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15).copyInto(v2, 32)
        ByteArray(16) { (0xA0 + it).toByte() }.copyInto(v2, 38)
        byteArrayOf(0, 1, 0, 1, 0xC4.toByte(), 0).copyInto(v2, 54)
    }

    val advertisingProtocol: Int @Synchronized get() = settingsV2!![2].toInt()
    val iBeaconMajor: Int @Synchronized get() = ByteBuffer.wrap(settingsV2!!, 54, 2).short.toInt() and 0xFFFF
    val iBeaconMinor: Int @Synchronized get() = ByteBuffer.wrap(settingsV2!!, 56, 2).short.toInt() and 0xFFFF
    val iBeaconUuid: String @Synchronized get() = settingsV2!!.copyOfRange(38, 54).joinToString("") { "%02X".format(it) }

    override fun data(): ByteArray {
        val inputs = light.coerceIn(0, 4095) or (if (magnet) 1 shl 14 else 0) or (if (wire) 1 shl 15 else 0)
        return le16((temperature * 128).roundToInt()) + le16(inputs)
    }

    override fun info(): ByteArray = infoHead(32, counter)
        .putShort(20, (batteryVolts * 256).roundToInt().toShort())
        .put(22, error.toByte())
        .put(31, thermometerType.toByte())
        .array()

    /** Open: [0x03, °C × 10 LE16, 0, 0, battery × 10 V, fw × 10]; mini: [0x63, °C × 10 LE16, 0, 0, battery %]. */
    override fun manufacturerData(): ByteArray? {
        val tenths = (temperature * 10).roundToInt().toShort()
        return when (protocol) {
            1 -> ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).put(0x03).putShort(tenths).putShort(0)
                .put((batteryVolts * 10).roundToInt().toByte()).put(firmwareTenths().toByte()).array()
            2 -> ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).put(0x63).putShort(tenths).putShort(0)
                .put(batteryPercent.toByte()).array()
            else -> null
        }
    }
}
