// Simulated BLE sensor: stand-in for a real BAS angle / rotation / vibration sensor on a machine, as the app reads,
// calibrates and configures it.
package com.gardato.arnavisensorconfigurator.stubs.sensors

import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import com.gardato.arnavisensorconfigurator.service.SensorCharacteristicsRegistry
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

/**
 * The machine part it sits on has an [angle] (°), turns at [rpm] (signed: + clockwise) and vibrates at [vibration]
 * (rpm-like). SETTINGS: [0] detection mode (0 store, 4/5 rotation, 6 angle, 9 bucket, 10 bucket tilt, 32 vibration),
 * [1..2] up threshold, [3..4] down threshold, [5..6] rpm max, [7..8] delay on, [9..10] delay off (i16 LE),
 * [11] filtering, [13] protocol, [14..21] password. DATA: [0] state, [1..2] angle from the zero point (mode 32: the
 * vibration), [3..4] revolutions, [5] temperature. INFO (27 bytes): counters, [20..23] seconds in a non-zero state,
 * [24..25] battery V × 256, [26] error. Commands: 0x0B zero the angle here, 0x0C zero the revolutions,
 * 0x0F auto-calibrate (by mode: the revolutions in rotation modes, the angle otherwise).
 */
class SimulatedBasSensor internal constructor(address: String) :
    SimulatedSensor(BleDeviceType.BAS, address, SensorCharacteristicsRegistry.BAS, settingsSize = 32, hasSettingsV2 = true) {

    @Volatile var angle: Double = 12.0
    @Volatile var rpm: Double = 0.0
    @Volatile var vibration: Int = 0
    @Volatile var temperature: Int = 19

    private var zeroAngle = 0.0
    private var turns = 0.0
    private var state = 0
    private var activeSeconds = 0

    init {
        firmware = "BAS-14"
        settings[0] = 6
        putI16(1, 60)
        putI16(3, 30)
        putI16(7, 5000)
        settings[11] = 2
        settings[13] = 1
        setPassword("00000000")
        settingsV2!![0] = 1
        settingsV2!![1] = 1
    }

    val detectionMode: Int @Synchronized get() = settings[0].toInt() and 0xFF
    val upThreshold: Int @Synchronized get() = i16(1)
    val downThreshold: Int @Synchronized get() = i16(3)
    val rpmMax: Int @Synchronized get() = i16(5)
    val delayOn: Int @Synchronized get() = i16(7)
    val delayOff: Int @Synchronized get() = i16(9)
    val filtering: Int @Synchronized get() = settings[11].toInt()

    /** The angle the sensor reports: from the point it was last zeroed at. */
    val reportedAngle: Int @Synchronized get() = (angle - zeroAngle).roundToInt()

    /** Whole revolutions counted since the last reset (signed by direction). */
    val revolutions: Int @Synchronized get() = turns.toInt()

    /** The state byte of DATA for the current mode. */
    val detectedState: Int @Synchronized get() = stateFor(state)

    private fun i16(offset: Int) = ByteBuffer.wrap(settings, offset, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt()

    private fun putI16(offset: Int, value: Int) {
        ByteBuffer.wrap(settings, offset, 2).order(ByteOrder.LITTLE_ENDIAN).putShort(value.toShort())
    }

    private fun stateFor(previous: Int): Int = when (detectionMode) {
        4, 5 -> when {
            rpm > 0 -> 1
            rpm < 0 -> 2
            else -> 0
        }
        // The angle modes switch on at the up threshold and off at the down one (bucket: one threshold).
        6, 9, 10 -> {
            val off = if (detectionMode == 9) upThreshold else downThreshold
            when {
                reportedAngle >= upThreshold -> 1
                reportedAngle <= off -> 0
                else -> previous
            }
        }
        32 -> when {
            vibration >= upThreshold -> 2
            vibration >= downThreshold -> 1
            else -> 0
        }
        else -> 0
    }

    override fun tick() {
        if (detectionMode == 4 || detectionMode == 5) turns += rpm / 60.0
        state = stateFor(state)
        if (state != 0) activeSeconds++
    }

    override fun settingsChanged() {
        state = stateFor(0)
    }

    override fun data(): ByteArray {
        state = stateFor(state)
        val shown = if (detectionMode == 32) vibration else reportedAngle
        return ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
            .put(state.toByte()).putShort(shown.toShort()).putShort(turns.toInt().toShort()).put(temperature.toByte())
            .array()
    }

    override fun info(): ByteArray = infoHead(27, (angle * 100).roundToInt())
        .putInt(20, activeSeconds)
        .putShort(24, (batteryVolts * 256).roundToInt().toShort())
        .put(26, error.toByte())
        .array()

    override fun command(code: Int): Int {
        when (code) {
            COMMAND_RESET_ANGLE -> zeroAngle = angle
            COMMAND_RESET_REVOLUTIONS -> turns = 0.0
            COMMAND_AUTO_CALIBRATE -> if (detectionMode == 4 || detectionMode == 5) turns = 0.0 else zeroAngle = angle
            else -> return GATT_REQUEST_NOT_SUPPORTED
        }
        return GATT_SUCCESS
    }

    /** Open: [0x04, mode, state, angle LE16, revolutions LE16, 0, 0, 0, battery × 10 V, fw × 10]; mini: [0x65, mode, …, battery %]. */
    override fun manufacturerData(): ByteArray? = when (protocol) {
        1 -> ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
            .put(0x04).put(detectionMode.toByte()).put(state.toByte()).putShort(reportedAngle.toShort())
            .putShort(turns.toInt().toShort()).put(ByteArray(3))
            .put((batteryVolts * 10).roundToInt().toByte()).put(firmwareTenths().toByte())
            .array()
        2 -> ByteArray(10).also {
            it[0] = 0x65
            it[1] = detectionMode.toByte()
            it[9] = batteryPercent.toByte()
        }
        else -> null
    }

    private companion object {
        const val COMMAND_RESET_ANGLE = 0x0B
        const val COMMAND_RESET_REVOLUTIONS = 0x0C
        const val COMMAND_AUTO_CALIBRATE = 0x0F
    }
}
