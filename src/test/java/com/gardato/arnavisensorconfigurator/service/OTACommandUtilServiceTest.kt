/*
 * Unit tests of OTACommandUtilService. They cover reading Intel HEX files into one image,
 * rejecting broken files, building OTA command frames, sizing packets from the MTU and parsing the
 * sensor's replies. The address base and MTU are service state: updateAddressBase and updateMTU
 * change how later frames are built, so each test calls them before the frames that depend on
 * them.
 */
package com.gardato.arnavisensorconfigurator.service

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.gardato.arnavisensorconfigurator.data.OTACurrentImageInfo
import com.gardato.arnavisensorconfigurator.enums.OTAChipType
import com.gardato.arnavisensorconfigurator.enums.OTAImageType
import java.io.File
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OTACommandUtilServiceTest {
    private val service = OTACommandUtilService()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * Builds one Intel HEX record: length, address high and low, type, data, then the checksum,
     * the two's complement of the byte sum. For example, record(0, 0, 0x11) sums 0x12, so its
     * checksum is 0xEE and the record is ":0100000011EE".
     */
    private fun record(type: Int, address: Int, vararg data: Int): String {
        val bytes = listOf(data.size, address shr 8, address and 0xFF, type) + data.toList()
        return ":" + (bytes + (-bytes.sum() and 0xFF)).joinToString("") { "%02X".format(it and 0xFF) }
    }

    /**
     * Writes the lines to a temporary .hex file and returns a file Uri for the service to open
     * through the context.
     */
    private fun hexFile(vararg lines: String): Uri =
        Uri.fromFile(File.createTempFile("firmware", ".hex").apply { writeText(lines.joinToString("\n")) })

    @Test
    fun hexFileBecomesOneImageFromItsLowestAddress() {
        // A type 4 record sets the upper address 0x0001, so the data sits at 0x10000 and up. The
        // type 1 end record stops reading, so the later record at 0x10 is ignored.
        val uri = hexFile(
            record(4, 0, 0x00, 0x01),
            record(0, 0x0004, 0xAA, 0xBB),
            record(0, 0x0000, 0x11, 0x22),
            record(1, 0),
            record(0, 0x0010, 0x99),
        )
        assertEquals(0x10000, service.parseHexFileStartAddress(context, uri))
        val image = service.parseHexFile(context, uri)
        assertEquals(6, image.capacity())
        // Data at offsets 0–1 and 4–5 makes a 6-byte image; the unwritten gap at 2–3 is filled
        // with 0xFF (−1).
        assertArrayEquals(byteArrayOf(0x11, 0x22, -1, -1, 0xAA.toByte(), 0xBB.toByte()), image.array())
    }

    @Test
    fun brokenHexFilesAreRefusedWithAMessage() {
        // Three inputs are rejected with an IOException whose message mentions HEX: a record whose
        // checksum was replaced by 00, plain text, and a file with only an end record.
        val badChecksum = record(0, 0, 0x11).dropLast(2) + "00"
        for (uri in listOf(hexFile(badChecksum), hexFile("not a hex file"), hexFile(record(1, 0)))) {
            val error = assertThrows(IOException::class.java) { service.parseHexFile(context, uri) }
            assertTrue(error.message!!.contains("HEX"))
        }
    }

    @Test
    fun framesCarryTheAddressInTheChipsUnits() {
        // The address travels in chip-dependent units, little-endian. With the default base,
        // 0x10000 is sent as 0x00,0x10; after selecting CH579 it is sent as 0x00,0x40. The block
        // count 3 follows.
        assertArrayEquals(byteArrayOf(0x81.toByte(), 2, 0x00, 0x10, 3, 0), service.getEraseCommand(0x10000, 3))
        service.updateAddressBase(OTAChipType.CH579)
        assertArrayEquals(byteArrayOf(0x81.toByte(), 2, 0x00, 0x40, 3, 0), service.getEraseCommand(0x10000, 3))
        assertArrayEquals(byteArrayOf(0x83.toByte(), 0, 0, 0), service.getEndCommand())
        // These variants always produce 20-byte frames.
        assertEquals(20, service.getEndCommand2().size)
        assertEquals(20, service.getEraseCommand2(0, 1).size)
        assertEquals(0x84.toByte(), service.getImageInfoCommand2()[0])
    }

    @Test
    fun programAndVerifyFramesFitTheMtu() {
        // An MTU of 23 leaves 20 bytes per packet and 512 gives 244.
        assertEquals(20, service.getSpecificMaxPacketForOTAAlign(23))
        assertEquals(244, service.getSpecificMaxPacketForOTAAlign(512))
        service.updateMTU(512)
        val data = ByteArray(250) { it.toByte() }
        // With MTU 512, a programme frame at offset 0 carries 240 data bytes. From offset 240 only
        // the remaining 10 of 250 are left.
        assertEquals(240, service.getProgrammeLength2(data, 0))
        assertEquals(10, service.getVerifyLength2(data, 240))
        // The frame is 0x80, the length 10, the address 0x110 as 0x11,0x00, then the 10 data
        // bytes.
        val frame = service.getProgrammeCommand2(0x20 + 240, data, 240)
        assertArrayEquals(byteArrayOf(0x80.toByte(), 10, 0x11, 0x00) + data.copyOfRange(240, 250), frame)
        assertEquals(0x82.toByte(), service.getVerifyCommand2(0, data, 0)[0])
        // A verify frame fills the whole 244-byte packet.
        assertEquals(244, service.getVerifyCommand2(0, data, 0).size)
    }

    @Test
    fun repliesAreParsed() {
        // The byte at offset 0 gives image A. Bytes 1–3, read little-endian, give 0x1E000;
        // 0x00,0x02 give 512; and 0x79 maps to CH579. An unmatched chip byte (0x55) gives Unknown,
        // and a two-byte reply gives null.
        val info = byteArrayOf(1, 0x00, 0xE0.toByte(), 0x01, 0, 0x00, 0x02, 0x79, 0) + ByteArray(11)
        assertEquals(OTACurrentImageInfo(OTAChipType.CH579, OTAImageType.A, 0x1E000, 512), service.parseImageFromResponse(info))
        assertEquals(OTAChipType.Unknown, service.parseImageFromResponse(byteArrayOf(2, 0, 0, 0, 0, 0, 1, 0x55, 0))!!.chipType)
        assertNull(service.parseImageFromResponse(byteArrayOf(1, 0)))
        // An erase reply starting with 0 is success. A verify reply of 0xFF fails, and an empty
        // one fails instead of throwing.
        assertTrue(service.parseEraseResponse(byteArrayOf(0, 0)))
        assertFalse(service.parseVerifyResponse(byteArrayOf(0xFF.toByte(), 0)))
        assertFalse(service.parseVerifyResponse(ByteArray(0)))
    }
}
