/*
 * Turns raw byte arrays from one sensor type into numbers. Each getter reads a fixed offset:
 * single bytes are widened as signed values, and two- and four-byte fields are read little-endian
 * through ByteBuffer. Any array too short for the requested field yields zero instead of throwing,
 * so a zero result cannot be told apart from a short array. The getters share no state and can be
 * called in any order.
 */
package com.gardato.arnavisensorconfigurator.parser

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets

object BasSensorParser {
    /**
     * Parses the last two characters of the UTF-8 text and divides by 10: text ending in "12"
     * gives 1.2. Null input, a non-numeric ending or a non-positive result gives 0.0.
     */
    fun getFw(data: ByteArray?): Double {
        if (data != null) {
            val fw: Float = String(data, Charsets.UTF_8).takeLast(2).toFloatOrNull() ?: 0f
            if (fw > 0f) return (fw / 10f).toDouble()
        }
        return 0.0
    }

    /**
     * Bytes 0..23 hold six little-endian Ints read by the info getters: restarts 0..3, connections
     * 4..7, auths 8..11, work time 12..15, raw counter 16..19, use counter 20..23. Each getter
     * checks only the size needed to reach its own last byte.
     */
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

    fun getInfoAuthsValue(data: ByteArray): Int {
        if (data.size < 12) return 0
        return ByteBuffer.wrap(data.sliceArray(8..11)).order(ByteOrder.LITTLE_ENDIAN).int
    }

    fun getInfoRawCounterValue(data: ByteArray): Int {
        if (data.size < 20) return 0
        return ByteBuffer.wrap(data.sliceArray(16..19)).order(ByteOrder.LITTLE_ENDIAN).int
    }

    fun getInfoUseCounterValue(data: ByteArray): Int {
        if (data.size < 24) return 0
        return ByteBuffer.wrap(data.sliceArray(20..23)).order(ByteOrder.LITTLE_ENDIAN).int
    }

    /**
     * A signed Int16 divided by 256, i.e. 8.8 fixed point: bytes 0x80, 0x03 form 0x0380 = 896, and
     * 896 / 256 = 3.5.
     */
    fun getInfoBatValue(data: ByteArray): Double {
        if (data.size < 26) return 0.0
        return (ByteBuffer.wrap(data.sliceArray(24..25)).order(ByteOrder.LITTLE_ENDIAN).short / 256f).toDouble()
    }

    /**
     * Byte 26 follows the 26 bytes decoded above. toInt keeps the sign, so 0xFF reads as -1.
     */
    fun getErrorValue(data: ByteArray): Int {
        if (data.size < 27) return 0
        return data[26].toInt()
    }

    fun getSettingsOpenFlagValue(data: ByteArray): Int {
        if (data.size < 14) return 0
        return data[13].toInt()
    }

    /**
     * The SettingsV2 getters read bytes 0, 1 and 2 of their array, each as a signed byte.
     */
    fun getSettingsV2AdvIntervalValue(data: ByteArray): Int {
        if (data.isEmpty()) return 0
        return data[0].toInt()
    }

    fun getSettingsV2AdvPowerValue(data: ByteArray): Int {
        if (data.size < 2) return 0
        return data[1].toInt()
    }

    fun getSettingsV2AdvProtocolValue(data: ByteArray): Int {
        if (data.size < 3) return 0
        return data[2].toInt()
    }

    /**
     * When the getters below are given the same array, they read byte 0 here, signed Int16 fields
     * at 1..2, 3..4, 5..6, 7..8 and 9..10, and a byte at 11.
     */
    fun getDetectionModeValue(data: ByteArray): Int {
        if (data.isEmpty()) return 0
        return data[0].toInt()
    }

    fun getDelayOnValue(data: ByteArray): Int {
        if (data.size < 9) return 0
        return ByteBuffer.wrap(data.sliceArray(7..8)).order(ByteOrder.LITTLE_ENDIAN).short.toInt()
    }

    fun getDelayOffValue(data: ByteArray): Int {
        if (data.size < 11) return 0
        return ByteBuffer.wrap(data.sliceArray(9..10)).order(ByteOrder.LITTLE_ENDIAN).short.toInt()
    }

    fun getFilteringValue(data: ByteArray): Int {
        if (data.size < 12) return 0
        return data[11].toInt()
    }

    /**
     * Shorts are signed, so raw values of 0x8000 and above come back negative: bytes 0x00, 0x80
     * give -32768.
     */
    fun getUpThrValue(data: ByteArray): Int {
        if (data.size < 3) return 0
        return ByteBuffer.wrap(data.sliceArray(1..2)).order(ByteOrder.LITTLE_ENDIAN).short.toInt()
    }

    fun getDownThrValue(data: ByteArray): Int {
        if (data.size < 5) return 0
        return ByteBuffer.wrap(data.sliceArray(3..4)).order(ByteOrder.LITTLE_ENDIAN).short.toInt()
    }

    fun getRpmMaxValue(data: ByteArray): Int {
        if (data.size < 7) return 0
        return ByteBuffer.wrap(data.sliceArray(5..6)).order(ByteOrder.LITTLE_ENDIAN).short.toInt()
    }

    /**
     * The state getters read byte 0, a signed Int16 at 1..2, another at 3..4 and a signed byte at
     * 5.
     */
    fun getStateValue(data: ByteArray): Int {
        if (data.isEmpty()) return 0
        return data[0].toInt()
    }

    fun getAngleValue(data: ByteArray): Int {
        if (data.size < 3) return 0
        return ByteBuffer.wrap(data.sliceArray(1..2)).order(ByteOrder.LITTLE_ENDIAN).short.toInt()
    }

    fun getRevoValue(data: ByteArray): Int {
        if (data.size < 5) return 0
        return ByteBuffer.wrap(data.sliceArray(3..4)).order(ByteOrder.LITTLE_ENDIAN).short.toInt()
    }

    /**
     * Byte 5 is converted without scaling, and its sign is kept, so 0xF6 yields -10.0.
     */
    fun getTempValue(data: ByteArray): Double {
        if (data.size < 6) return 0.0
        return data[5].toDouble()
    }
}
