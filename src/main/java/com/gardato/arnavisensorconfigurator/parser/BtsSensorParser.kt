/*
 * Decodes sensor byte arrays: little-endian counters and a battery value from an info block,
 * signed single bytes from settings, an iBeacon block cut from bytes 32..59, and a data block
 * whose bytes 0..1 hold a signed temperature and bytes 2..3 a bitfield. The bitfield getters all
 * go through getDataContactValue and mask different bits, and the three iBeacon getters all slice
 * through getIBeaconData first. Short input yields 0, or an all-zero UUID string.
 */
package com.gardato.arnavisensorconfigurator.parser

import java.nio.ByteBuffer
import java.nio.ByteOrder

object BtsSensorParser {

    fun getFw(data: ByteArray?): Double {
        if (data == null) {
            return 0.0
        }
        // Parses the final two characters and divides by ten, so a string ending in "23" gives
        // 2.3; null or unparsable input gives 0.0.
        val fwString = String(data, Charsets.UTF_8).takeLast(2)
        val fwValue = fwString.toFloatOrNull() ?: 0.0f
        if (fwValue <= 0) {
            return 0.0
        }
        return (fwValue / 10f).toDouble()
    }

    fun getInfoWorkTimeValue(data: ByteArray): Int {
        if (data.size < 16) {
            return 0
        }
        // sliceArray copies the four bytes so the buffer reads from index 0; the order is then set
        // to little-endian because ByteBuffer defaults to big-endian.
        val bytes = data.sliceArray(12..15)
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).int
    }

    fun getInfoRestartsValue(data: ByteArray): Int {
        if (data.size < 4) {
            return 0
        }
        val bytes = data.sliceArray(0..3)
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).int
    }

    fun getInfoConnectionsValue(data: ByteArray): Int {
        if (data.size < 8) {
            return 0
        }
        val bytes = data.sliceArray(4..7)
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).int
    }

    fun getInfoAuthsValue(data: ByteArray): Int {
        if (data.size < 12) {
            return 0
        }
        val bytes = data.sliceArray(8..11)
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).int
    }

    fun getInfoCounterValue(data: ByteArray): Int {
        if (data.size < 20) {
            return 0
        }
        val bytes = data.sliceArray(16..19)
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).int
    }

    fun getInfoTermTypeValue(data: ByteArray): Int {
        if (data.size < 32) {
            return 0
        }
        return data[31].toInt()
    }

    fun getInfoBatValue(data: ByteArray): Double {
        if (data.size < 22) {
            return 0.0
        }
        val bytes = data.sliceArray(20..21)
        // The short is read signed before dividing; bytes 00 03 give 768 / 256 = 3.0.
        return (ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).short / 256f).toDouble()
    }

    fun getErrorValue(data: ByteArray): Int {
        if (data.size < 23) {
            return 0
        }
        return data[22].toInt()
    }

    fun getSettingsOpenFlagValue(data: ByteArray): Int {
        if (data.size < 14) {
            return 0
        }
        return data[13].toInt()
    }

    fun getSettingsV2AdvIntervalValue(data: ByteArray): Int {
        if (data.isEmpty()) {
            return 0
        }
        return data[0].toInt()
    }

    fun getSettingsV2AdvPowerValue(data: ByteArray): Int {
        if (data.size < 2) {
            return 0
        }
        return data[1].toInt()
    }

    fun getIBeaconMajorGroupValue(data: ByteArray): Int {
        val iBeaconData = getIBeaconData(data)
        if (iBeaconData == null || iBeaconData.size < 25) {
            return 0
        }
        val bytes = iBeaconData.sliceArray(22..23)
        // Big-endian here, unlike the other fields; the mask turns the signed short into 0..65535,
        // so FF FE gives 65534.
        return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).short.toInt() and 65535
    }

    fun getIBeaconMinorGroupValue(data: ByteArray): Int {
        val iBeaconData = getIBeaconData(data)
        if (iBeaconData == null || iBeaconData.size < 27) {
            return 0
        }
        val bytes = iBeaconData.sliceArray(24..25)
        return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).short.toInt() and 65535
    }

    fun getIBeaconUuidValue(data: ByteArray): String {
        val iBeaconData = getIBeaconData(data)
        return if (iBeaconData == null || iBeaconData.size < 23) {
            "00000000000000000000000000000000"
        } else {
            // Block bytes 6..21 are 16 bytes, rendered as 32 uppercase hex digits, the same length
            // as the zero fallback.
            iBeaconData.sliceArray(6..21).joinToString("") { "%02X".format(it) }
        }
    }

    fun getSettingsV2AdvProtocolValue(data: ByteArray): Int {
        if (data.size < 3) {
            return 0
        }
        return data[2].toInt()
    }

    /**
     * Returns a 28-byte copy of indices 32..59, or null when the array has fewer than 60 bytes.
     */
    fun getIBeaconData(data: ByteArray): ByteArray? {
        if (data.size < 60) {
            return null
        }
        return data.sliceArray(32..59)
    }

    fun getDataTempValue(data: ByteArray): Int {
        if (data.size < 2) {
            return 0
        }
        val bytes = data.sliceArray(0..1)
        // Signed little-endian 16-bit, so F6 FF gives -10.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).short.toInt()
    }

    fun getDataIlluminationValue(data: ByteArray): Int {
        // Low 12 bits of the contact word; bits 12 and 13 are read by none of these getters. For a
        // word of 0xC123 this gives 0x123 = 291, while the magnet and wire getters each give 1.
        return getDataContactValue(data) and 4095
    }

    fun getDataMagnetValue(data: ByteArray): Int {
        return (getDataContactValue(data) and 16384) shr 14
    }

    fun getDataWireValue(data: ByteArray): Int {
        return (getDataContactValue(data) and 32768) shr 15
    }

    fun getDataContactValue(data: ByteArray): Int {
        if (data.size < 4) {
            return 0
        }
        val bytes = data.sliceArray(2..3)
        // The mask turns the sign-extended short into 0..65535, so the contact word is never
        // negative.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 65535
    }
}
