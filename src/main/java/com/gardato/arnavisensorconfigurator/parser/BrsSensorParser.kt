/*
 * Extracts fields from sensor byte arrays: a settings flag at byte 13, four little-endian ints at
 * the start of an info block, a firmware number from the last two characters of a version string,
 * and a relay state and scaled battery value from a data block. Any array too short for its field
 * yields 0, 0.0 or false.
 */
package com.gardato.arnavisensorconfigurator.parser

import java.nio.ByteBuffer
import java.nio.ByteOrder

object BrsSensorParser {

    fun getSettingsOpenFlagValue(data: ByteArray): Int {
        if (data.size < 14) {
            return 0
        }
        return data[13].toInt()
    }

    fun getInfoWorkTimeValue(data: ByteArray): Int {
        if (data.size < 16) {
            return 0
        }
        return ByteBuffer.wrap(data, 12, 4).order(ByteOrder.LITTLE_ENDIAN).int
    }

    fun getInfoRestartsValue(data: ByteArray): Int {
        if (data.size < 4) {
            return 0
        }
        // ByteBuffer.wrap with an offset reads from that index of the same array; bytes 00 01 00
        // 00 give 256.
        return ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).int
    }

    fun getInfoConnectionsValue(data: ByteArray): Int {
        if (data.size < 8) {
            return 0
        }
        return ByteBuffer.wrap(data, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
    }

    fun getInfoAuthsValue(data: ByteArray): Int {
        if (data.size < 12) {
            return 0
        }
        return ByteBuffer.wrap(data, 8, 4).order(ByteOrder.LITTLE_ENDIAN).int
    }

    fun getFw(data: ByteArray?): Double {
        if (data == null) {
            return 0.0
        }
        val fwString = String(data, Charsets.UTF_8).takeLast(2)
        val fwValue = fwString.toFloatOrNull() ?: 0.0f
        if (fwValue <= 0) {
            return 0.0
        }
        return (fwValue / 10f).toDouble()
    }

    fun getDataRelayState(data: ByteArray): Boolean {
        if (data.isEmpty()) {
            return false
        }
        // Any first byte other than 1 reads as true; 1 and an empty array read as false.
        return data[0].toInt() != 1
    }

    fun getDataBatValue(data: ByteArray): Double {
        if (data.size < 3) {
            return 0.0
        }
        val rawValue = (data[2].toUByte().toInt() shl 8) or data[1].toUByte().toInt()
        // Bytes 1 (low) and 2 (high) are divided by 256, e.g. 00 02 gives 2.0.
        return (rawValue / 256f).toDouble()
    }
}
