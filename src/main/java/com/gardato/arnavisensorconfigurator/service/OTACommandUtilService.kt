package com.gardato.arnavisensorconfigurator.service

import android.content.Context
import android.net.Uri
import com.gardato.arnavisensorconfigurator.data.OTACurrentImageInfo
import com.gardato.arnavisensorconfigurator.enums.OTAChipType
import com.gardato.arnavisensorconfigurator.enums.OTAImageType
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

private const val CMD_PROGRAM: Byte = 0x80.toByte()
private const val CMD_ERASE: Byte = 0x81.toByte()
private const val CMD_VERIFY: Byte = 0x82.toByte()
private const val CMD_END: Byte = 0x83.toByte()
private const val CMD_INFO: Byte = 0x84.toByte()
private const val HEADER_SIZE = 4
private const val MAX_FRAME_SIZE = 247
private const val FIXED_COMMAND_SIZE = 20
private const val HEX_FORMAT_ERROR = "Неверный формат HEX-файла"

/**
 * Builds the firmware update (OTA) frames written to the OTA characteristic, one frame per write,
 * and parses the sensor's replies. A frame is [command][data length][address / address base, LE16]
 * [data]: 0x80 program, 0x81 erase (data: block count LE16), 0x82 verify, 0x83 end, 0x84 image
 * information. The "2" forms of the fixed commands are padded with zeros to 20 bytes.
 * Replies: image information [image flag 1=A 2=B][image size u32 LE][block size u16 LE]
 * [chip id u16 LE]; erase and verify [status], 0 = OK.
 */
class OTACommandUtilService {
    private var addressBase = 16
    private var mtu = 23

    fun updateAddressBase(chipType: OTAChipType) {
        // CH579 counts flash addresses in 4-byte words, the other chips in 16-byte units.
        addressBase = if (chipType == OTAChipType.CH579) 4 else 16
    }

    fun updateMTU(mtu: Int) {
        this.mtu = mtu
    }

    /**
     * Longest frame for the MTU: the ATT payload (MTU - 3, at most 247 bytes) with its data part cut
     * to a multiple of 16, so every frame's address stays a whole number of address units.
     */
    fun getSpecificMaxPacketForOTAAlign(mtu: Int): Int {
        val payload = minOf(mtu - 3, MAX_FRAME_SIZE)
        return (payload - HEADER_SIZE) / 16 * 16 + HEADER_SIZE
    }

    fun getImageInfoCommand2(): ByteArray = buildCommand(CMD_INFO, 0, ByteArray(0)).copyOf(FIXED_COMMAND_SIZE)

    fun getEraseCommand(startAddr: Int, nBlocks: Int): ByteArray =
        buildCommand(CMD_ERASE, startAddr, byteArrayOf(nBlocks.toByte(), (nBlocks shr 8).toByte()))

    fun getEraseCommand2(startAddr: Int, nBlocks: Int): ByteArray =
        getEraseCommand(startAddr, nBlocks).copyOf(FIXED_COMMAND_SIZE)

    fun getEndCommand(): ByteArray = buildCommand(CMD_END, 0, ByteArray(0))

    fun getEndCommand2(): ByteArray = getEndCommand().copyOf(FIXED_COMMAND_SIZE)

    /** Data bytes the next program frame carries from offset, for the MTU set by updateMTU. */
    fun getProgrammeLength2(data: ByteArray, offset: Int): Int =
        minOf(data.size - offset, getSpecificMaxPacketForOTAAlign(mtu) - HEADER_SIZE)

    fun getProgrammeCommand2(address: Int, data: ByteArray, offset: Int): ByteArray =
        buildCommand(CMD_PROGRAM, address, data.copyOfRange(offset, offset + getProgrammeLength2(data, offset)))

    fun getVerifyLength2(data: ByteArray, offset: Int): Int = getProgrammeLength2(data, offset)

    fun getVerifyCommand2(address: Int, data: ByteArray, offset: Int): ByteArray =
        buildCommand(CMD_VERIFY, address, data.copyOfRange(offset, offset + getVerifyLength2(data, offset)))

    /** Null when the reply is too short to hold the image information. */
    fun parseImageFromResponse(response: ByteArray): OTACurrentImageInfo? {
        if (response.size < 9) return null
        val buffer = ByteBuffer.wrap(response).order(ByteOrder.LITTLE_ENDIAN)
        val imageType = when (response[0].toInt()) {
            1 -> OTAImageType.A
            2 -> OTAImageType.B
            else -> OTAImageType.Unknown
        }
        val chipType = when (buffer.getShort(7).toInt() and 0xFFFF) {
            0x73 -> OTAChipType.CH573
            0x79 -> OTAChipType.CH579
            0x83 -> OTAChipType.CH583
            else -> OTAChipType.Unknown
        }
        return OTACurrentImageInfo(chipType, imageType, buffer.getInt(1), buffer.getShort(5).toInt() and 0xFFFF)
    }

    fun parseEraseResponse(response: ByteArray): Boolean = response.isNotEmpty() && response[0].toInt() == 0

    fun parseVerifyResponse(response: ByteArray): Boolean = response.isNotEmpty() && response[0].toInt() == 0

    /** Lowest address of the HEX file's data. Throws with a message for the user. */
    fun parseHexFileStartAddress(context: Context, uri: Uri): Int = readHexRecords(context, uri).minOf { it.first }

    /**
     * The HEX file's data as one image from its lowest to its highest address, gaps filled with 0xFF.
     * Throws with a message for the user.
     */
    fun parseHexFile(context: Context, uri: Uri): ByteBuffer {
        val records = readHexRecords(context, uri)
        val start = records.minOf { it.first }
        val image = ByteArray(records.maxOf { it.first + it.second.size } - start) { 0xFF.toByte() }
        records.forEach { (address, bytes) -> bytes.copyInto(image, address - start) }
        return ByteBuffer.wrap(image)
    }

    private fun buildCommand(command: Byte, address: Int, data: ByteArray): ByteArray {
        val unit = address / addressBase
        return byteArrayOf(command, data.size.toByte(), unit.toByte(), (unit shr 8).toByte()) + data
    }

    /** Data records of an Intel HEX file as (absolute address, bytes), up to the end-of-file record. */
    private fun readHexRecords(context: Context, uri: Uri): List<Pair<Int, ByteArray>> {
        val lines = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readLines() }
            ?: throw IOException("Не удалось открыть файл")
        val records = mutableListOf<Pair<Int, ByteArray>>()
        var base = 0
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() }) {
            val bytes = line.removePrefix(":").chunked(2).map { it.toIntOrNull(16)?.toByte() }
            // Checksum: all bytes of a record, the checksum included, add up to 0 modulo 256.
            if (!line.startsWith(":") || bytes.size < 5 || bytes.any { it == null } ||
                bytes.size != (bytes[0]!!.toInt() and 0xFF) + 5 || bytes.sumOf { it!!.toInt() } and 0xFF != 0
            ) {
                throw IOException(HEX_FORMAT_ERROR)
            }
            val data = bytes.subList(4, bytes.size - 1).map { it!! }.toByteArray()
            val address = ((bytes[1]!!.toInt() and 0xFF) shl 8) or (bytes[2]!!.toInt() and 0xFF)
            when (bytes[3]!!.toInt()) {
                0 -> records.add(base + address to data)
                1 -> break
                // Extended segment address (paragraphs) and extended linear address (upper 16 bits).
                2 -> base = (((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)) shl 4
                4 -> base = (((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)) shl 16
            }
        }
        if (records.isEmpty()) throw IOException("HEX-файл не содержит данных")
        return records
    }
}

fun ByteArray.byteArrayToHexString(): String = joinToString(" ") { "%02X".format(it) }
