// Simulated BLE sensor: stand-in for the firmware update (OTA) side of a real sensor, the WCH CH579-style in-app
// programmer behind service 0xFEE0 / characteristic 0xFEE1. One write is one frame; the reply to the last frame
// that has one is latched for the next read.
package com.gardato.arnavisensorconfigurator.stubs.sensors

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Two image slots of [imageSize] bytes in a NOR flash (A at 0, B at [imageSize]); the sensor runs one and the phone
 * may only erase and program the other. Frames: [command][data length][address / 4, LE16][data]:
 * 0x84 image information, 0x81 erase (data: block count LE16), 0x80 program, 0x82 verify, 0x83 end.
 * Replies: information [image 1=A 2=B][image size u32][block size u16][chip id u16] (20 bytes); erase and verify
 * [status, 0] with 0 = OK. Programming can only clear bits, so an image written over unerased flash fails its verify.
 */
class SimulatedOta {
    val chipId = 0x79
    val imageSize = 0x1E000
    val blockSize = 512
    private val addressUnit = 4

    private val flash = ByteArray(2 * imageSize) { 0xFF.toByte() }
    private var reply = ByteArray(0)
    private var erased: IntRange? = null
    private var programmedEnd = 0
    private var verifyStatus = 0
    private var verified = false

    /** Slot the sensor runs: 'A' or 'B'. */
    @Volatile var runningImage: Char = 'A'
        private set

    /** A flash fault: every byte programmed while it is set keeps its lowest bit at 1, so the verify fails. */
    @Volatile var flashFault: Boolean = false

    /** The image the last END switched to, as programmed (null until an update has completed). */
    @Volatile var programmedImage: ByteArray? = null
        private set

    /** Flash address [programmedImage] starts at. */
    @Volatile var programmedAddress: Int = 0
        private set

    /** Status of the last verify pass (0 = every byte matched). */
    val lastVerifyStatus: Int @Synchronized get() = verifyStatus

    @Synchronized fun reply(): ByteArray = reply.copyOf()

    /** Handles one frame; returns true when the sensor resets to run the new image (END). */
    @Synchronized
    internal fun write(frame: ByteArray): Boolean {
        if (frame.isEmpty()) return false
        val length = if (frame.size > 1) frame[1].toInt() and 0xFF else 0
        val address = if (frame.size >= 4) ((frame[2].toInt() and 0xFF) or ((frame[3].toInt() and 0xFF) shl 8)) * addressUnit else 0
        val data = if (frame.size > 4) frame.copyOfRange(4, minOf(frame.size, 4 + length)) else ByteArray(0)
        when (frame[0].toInt() and 0xFF) {
            INFO -> reply = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
                .put(if (runningImage == 'A') 1 else 2)
                .putInt(imageSize)
                .putShort(blockSize.toShort())
                .putShort(chipId.toShort())
                .array()
            ERASE -> {
                val blocks = if (data.size >= 2) (data[0].toInt() and 0xFF) or ((data[1].toInt() and 0xFF) shl 8) else 0
                val range = address until address + blocks * blockSize
                val ok = blocks > 0 && address % blockSize == 0 && range.first >= idleSlot.first && range.last <= idleSlot.last
                if (ok) {
                    flash.fill(0xFF.toByte(), range.first, range.last + 1)
                    erased = range
                    programmedEnd = range.first
                    verifyStatus = 0
                    verified = false
                }
                reply = byteArrayOf(if (ok) 0 else 1, 0)
            }
            PROGRAM -> {
                val range = erased
                if (range == null || address < range.first || address + data.size - 1 > range.last) {
                    verifyStatus = 0xFF
                } else {
                    data.forEachIndexed { i, byte ->
                        val written = flash[address + i].toInt() and byte.toInt() or (if (flashFault) 1 else 0)
                        flash[address + i] = written.toByte()
                    }
                    programmedEnd = maxOf(programmedEnd, address + data.size)
                }
            }
            VERIFY -> {
                verified = true
                data.forEachIndexed { i, byte ->
                    if (address + i >= flash.size || flash[address + i] != byte) verifyStatus = 0xFF
                }
                reply = byteArrayOf(verifyStatus.toByte(), 0)
            }
            END -> {
                val range = erased
                // The boot switches slots only to a fully verified image; otherwise the old one keeps running.
                if (range != null && verified && verifyStatus == 0 && programmedEnd > range.first) {
                    programmedImage = flash.copyOfRange(range.first, programmedEnd)
                    programmedAddress = range.first
                    runningImage = if (runningImage == 'A') 'B' else 'A'
                }
                erased = null
                return true
            }
            else -> reply = byteArrayOf(0xFE.toByte(), 0)
        }
        return false
    }

    private val idleSlot: IntRange
        get() = if (runningImage == 'A') imageSize until 2 * imageSize else 0 until imageSize

    private companion object {
        const val PROGRAM = 0x80
        const val ERASE = 0x81
        const val VERIFY = 0x82
        const val END = 0x83
        const val INFO = 0x84
    }
}
