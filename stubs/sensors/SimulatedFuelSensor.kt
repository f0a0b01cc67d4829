// Simulated BLE sensor: stand-ins for the real capacitive fuel-level sensors BLS (battery powered) and HLS (on the
// vehicle's supply, with RS-485), as the app reads and configures them.
package com.gardato.arnavisensorconfigurator.stubs.sensors

import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import com.gardato.arnavisensorconfigurator.service.SensorCharacteristics
import com.gardato.arnavisensorconfigurator.service.SensorCharacteristicsRegistry
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

/**
 * A probe in a tank: its raw counter moves from [dryCounter] (no fuel) to [wetCounter] (full) with [fuel]; the level
 * it reports maps the counter between the "empty" and "full" counters of its SETTINGS onto min..max level.
 * SETTINGS: [0] level filter, [1..2] max level, [3..4] min level, [5..8] full counter, [9..12] empty counter,
 * [13] protocol, [14..21] password, [22] periods (HLS: [23] net address, [24] RS-485 mode, [25] frequency mode).
 * Commands: 0x05 empty = now, 0x06 full = now, 0x10 calibrate without fuel (empty = now, full = now + the probe's span).
 */
abstract class SimulatedFuelSensor internal constructor(
    type: BleDeviceType,
    address: String,
    uuids: SensorCharacteristics,
) : SimulatedSensor(type, address, uuids, settingsSize = 32, hasSettingsV2 = true) {

    /** How full the tank is, 0.0..1.0. */
    @Volatile var fuel: Double = 0.5

    /** Fuel temperature, whole °C. */
    @Volatile var temperature: Int = 21

    /** The probe's own raw counts, dry and fully wet. */
    @Volatile var dryCounter: Int = 2_000
    @Volatile var wetCounter: Int = 30_000

    init {
        hardware = "6"
        settings[0] = 0
        le16(4095).copyInto(settings, 1)
        le16(1).copyInto(settings, 3)
        putSettingsI32(5, 30_000)
        putSettingsI32(9, 2_000)
        settings[13] = 1
        setPassword("00000000")
        settings[22] = 1
        settingsV2!![0] = 1
        settingsV2!![1] = 1
    }

    /** The raw counter the probe measures now. */
    val counter: Int get() = (dryCounter + fuel.coerceIn(0.0, 1.0) * (wetCounter - dryCounter)).roundToInt()

    val maxLevel: Int @Synchronized get() = settingsU16(1)
    val minLevel: Int @Synchronized get() = settingsU16(3)
    val fullCounter: Int @Synchronized get() = settingsI32(5)
    val emptyCounter: Int @Synchronized get() = settingsI32(9)
    val levelFilter: Int @Synchronized get() = settings[0].toInt() and 0xFF
    val periods: Int @Synchronized get() = settings[22].toInt() and 0xFF

    /** The level the sensor reports (DATA[1..2]). */
    val level: Int
        @Synchronized get() {
            val span = fullCounter - emptyCounter
            if (span == 0) return minLevel
            val share = ((counter - emptyCounter).toDouble() / span).coerceIn(0.0, 1.0)
            return (minLevel + share * (maxLevel - minLevel)).roundToInt()
        }

    @Synchronized fun setCounters(full: Int, empty: Int) {
        putSettingsI32(5, full)
        putSettingsI32(9, empty)
    }

    override fun data(): ByteArray = byteArrayOf(temperature.toByte()) + le16(level)

    override fun info(): ByteArray = infoHead(23, counter)
        .putShort(20, (batteryVolts * 256).roundToInt().toShort())
        .put(22, error.toByte())
        .array()

    override fun command(code: Int): Int {
        when (code) {
            COMMAND_EMPTY -> putSettingsI32(9, counter)
            COMMAND_FULL -> putSettingsI32(5, counter)
            COMMAND_CALIBRATE_WITHOUT_FUEL -> {
                putSettingsI32(9, counter)
                putSettingsI32(5, counter + (wetCounter - dryCounter))
            }
            else -> return GATT_REQUEST_NOT_SUPPORTED
        }
        return GATT_SUCCESS
    }

    /** Open: [type byte, level LE16, battery ×10 V, 0, fw ×10, 0 × 5, full scale (0 = 1023, 0x80 = 4095)]; mini: [type byte, level LE16, battery]. */
    override fun manufacturerData(): ByteArray? = when (protocol) {
        1 -> ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
            .put(fullType.toByte()).putShort(level.toShort()).put(advertisedBattery.toByte()).put(0)
            .put(firmwareTenths().toByte()).put(ByteArray(5))
            .put(if (maxLevel == 1023) 0 else 0x80.toByte())
            .array()
        2 -> byteArrayOf(miniType.toByte()) + le16(level) + byteArrayOf(advertisedBattery.toByte())
        else -> null
    }

    protected abstract val fullType: Int
    protected abstract val miniType: Int
    protected abstract val advertisedBattery: Int

    internal companion object {
        const val COMMAND_EMPTY = 0x05
        const val COMMAND_FULL = 0x06
        const val COMMAND_CALIBRATE_WITHOUT_FUEL = 0x10
    }
}

/** Battery-powered fuel-level sensor; 0x2A19 is the battery in percent. */
class SimulatedBlsSensor internal constructor(address: String) :
    SimulatedFuelSensor(BleDeviceType.BLS, address, SensorCharacteristicsRegistry.BLS) {
    init {
        firmware = "BLS-38"
    }

    override val fullType = 0x01
    override val miniType = 0x61
    override val advertisedBattery: Int get() = if (protocol == 2) batteryPercent else (batteryVolts * 10).roundToInt()
}

/** Fuel-level sensor on the vehicle's supply; 0x2A19 is that voltage in tenths of a volt. */
class SimulatedHlsSensor internal constructor(address: String) :
    SimulatedFuelSensor(BleDeviceType.HLS, address, SensorCharacteristicsRegistry.HLS) {
    init {
        firmware = "HLS-21"
        batteryVolts = 24.0
        settings[23] = 1
    }

    val netAddress: Int @Synchronized get() = settings[23].toInt() and 0xFF
    val rs485Mode: Int @Synchronized get() = settings[24].toInt() and 0xFF
    val freqMode: Int @Synchronized get() = settings[25].toInt() and 0xFF

    override fun batteryLevel(): ByteArray = byteArrayOf((batteryVolts * 10).roundToInt().toByte())

    override val fullType = 0x08
    override val miniType = 0x68
    override val advertisedBattery: Int get() = (batteryVolts * 10).roundToInt()
}
