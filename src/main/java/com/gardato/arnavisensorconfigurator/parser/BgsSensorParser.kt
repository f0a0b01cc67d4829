/*
 * Turns raw byte arrays from a second sensor type into numbers, with the same rules as
 * BasSensorParser: fixed offsets, little-endian multi-byte values, signed bytes, and zero for
 * arrays too short for the field. Its info layout shares the first five Int fields at 0..19. The
 * scaled 16-bit value moves to 20..21 and the error byte to 22.
 */
package com.gardato.arnavisensorconfigurator.parser

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets

object BgsSensorParser {
    /**
     * Coordinates are 32-bit IEEE floats widened to Double, so precision stays at float level,
     * about seven significant digits.
     */
    fun getLatValue(data: ByteArray): Double {
        if (data.size < 4) return 0.0
        return ByteBuffer.wrap(data.sliceArray(0..3)).order(ByteOrder.LITTLE_ENDIAN).float.toDouble()
    }

    fun getLonValue(data: ByteArray): Double {
        if (data.size < 8) return 0.0
        return ByteBuffer.wrap(data.sliceArray(4..7)).order(ByteOrder.LITTLE_ENDIAN).float.toDouble()
    }

    /**
     * Decoded exactly like getLatValue and getLonValue; only the array passed in differs.
     */
    fun getSettingsLatValue(data: ByteArray): Double {
        if (data.size < 4) return 0.0
        return ByteBuffer.wrap(data.sliceArray(0..3)).order(ByteOrder.LITTLE_ENDIAN).float.toDouble()
    }

    fun getSettingsLonValue(data: ByteArray): Double {
        if (data.size < 8) return 0.0
        return ByteBuffer.wrap(data.sliceArray(4..7)).order(ByteOrder.LITTLE_ENDIAN).float.toDouble()
    }

    /**
     * Byte 22 sits right after the two bytes at 20..21, and its sign is kept on conversion.
     */
    fun getErrorValue(data: ByteArray): Int {
        if (data.size < 23) return 0
        return data[22].toInt()
    }

    fun getInfoWorkTimeValue(data: ByteArray): Int {
        if (data.size < 16) return 0
        return ByteBuffer.wrap(data.sliceArray(12..15)).order(ByteOrder.LITTLE_ENDIAN).int
    }

    fun getInfoRestartsValue(data: ByteArray): Int {
        if (data.size < 4) return 0
        return ByteBuffer.wrap(data.sliceArray(0..3)).order(ByteOrder.LITTLE_ENDIAN).int
    }

    fun getInfoConnectionsValue(data: ByteArray): Int {
        if (data.size < 8) return 0
        return ByteBuffer.wrap(data.sliceArray(4..7)).order(ByteOrder.LITTLE_ENDIAN).int
    }

    fun getInfoRawCounterValue(data: ByteArray): Int {
        if (data.size < 20) return 0
        return ByteBuffer.wrap(data.sliceArray(16..19)).order(ByteOrder.LITTLE_ENDIAN).int
    }

    fun getInfoAuthsValue(data: ByteArray): Int {
        if (data.size < 12) return 0
        return ByteBuffer.wrap(data.sliceArray(8..11)).order(ByteOrder.LITTLE_ENDIAN).int
    }

    /**
     * Uses the same 8.8 fixed-point format as the other parser, but from bytes 20..21; for
     * example, 0x0100 gives 256 / 256 = 1.0.
     */
    fun getInfoBatValue(data: ByteArray): Double {
        if (data.size < 22) return 0.0
        return (ByteBuffer.wrap(data.sliceArray(20..21)).order(ByteOrder.LITTLE_ENDIAN).short / 256f).toDouble()
    }

    fun getSettingsV2AdvIntervalValue(data: ByteArray): Int {
        if (data.isEmpty()) return 0
        return data[0].toInt()
    }

    fun getSettingsV2AdvPowerValue(data: ByteArray): Int {
        if (data.size < 2) return 0
        return data[1].toInt()
    }

    /**
     * Same rule as in BasSensorParser: the last two UTF-8 characters are parsed and divided by 10.
     * Text ending in "b7" fails to parse and gives 0.0.
     */
    fun getFw(data: ByteArray?): Double {
        if (data != null) {
            val fw: Float = String(data, Charsets.UTF_8).takeLast(2).toFloatOrNull() ?: 0f
            if (fw > 0f) return (fw / 10f).toDouble()
        }
        return 0.0
    }

}
