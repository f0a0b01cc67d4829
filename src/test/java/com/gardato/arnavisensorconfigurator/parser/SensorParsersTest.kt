/*
 * Checks the byte layouts read by the sensor parsers for each device type. Each test builds small
 * arrays with bytes at given offsets and compares the decoded numbers. The cases cover multi-byte
 * little-endian fields, signed values, battery in 256ths of a volt, firmware and hardware read
 * from text, big-endian iBeacon fields, and the zero returned for arrays too short for a field.
 */
package com.gardato.arnavisensorconfigurator.parser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SensorParsersTest {
    /**
     * Builds a zeroed array of the given size and sets listed offsets. Values are Ints narrowed
     * with toByte, so 0xFF is stored as −1.
     */
    private fun bytes(size: Int, vararg at: Pair<Int, Int>) =
        ByteArray(size).also { b -> at.forEach { (i, v) -> b[i] = v.toByte() } }

    @Test
    fun fuelSensorInfoIsLittleEndianCountersAndBatteryIn256ths() {
        // Little-endian examples: bytes 1,1 give 257; 0x10,0x27 give 0x2710 = 10000; 0xFF,0x0F
        // give 4095. Battery 0x80,0x0D is 0x0D80 = 3456, and 3456/256 = 13.5 V. The HLS parser
        // reads connections and battery at the same offsets.
        val info = bytes(23, 0 to 1, 1 to 1, 4 to 0x10, 5 to 0x27, 8 to 3, 12 to 0x3C, 16 to 0xFF, 17 to 0x0F,
            20 to 0x80, 21 to 0x0D, 22 to 0x81)
        assertEquals(257, BlsSensorParser.getInfoRestartsValue(info))
        assertEquals(10000, BlsSensorParser.getInfoConnectionsValue(info))
        assertEquals(3, BlsSensorParser.getInfoAuthsValue(info))
        assertEquals(60, BlsSensorParser.getInfoWorkTimeValue(info))
        assertEquals(4095, BlsSensorParser.getInfoCounterValue(info))
        assertEquals(13.5, BlsSensorParser.getInfoBatValue(info), 1e-9)
        assertEquals(0x81, BlsSensorParser.getInfoErrorValue(info))
        assertEquals(10000, HlsSensorParser.getInfoConnectionsValue(info))
        assertEquals(13.5, HlsSensorParser.getInfoBatValue(info), 1e-9)
    }

    @Test
    fun fuelSensorSettingsAndDataFieldsSitAtTheirOffsets() {
        // Settings example: offsets 1–2 give 0x0FFF = 4095, and 3–4 give 16. Offsets 5–8 hold
        // 0x000F4240 = 1000000 as a four-byte little-endian value. The HLS-only fields sit at 23
        // (247), 24 (2) and 25 (1).
        val settings = bytes(26, 0 to 7, 1 to 0xFF, 2 to 0x0F, 3 to 0x10, 5 to 0x40, 6 to 0x42, 7 to 0x0F, 9 to 100,
            13 to 1, 22 to 5, 23 to 247, 24 to 2, 25 to 1)
        assertEquals(7, BlsSensorParser.getSettingsLevelFiltrationValue(settings))
        assertEquals(4095, BlsSensorParser.getSettingsMaxLevelValue(settings))
        assertEquals(16, BlsSensorParser.getSettingsMinLevelValue(settings))
        assertEquals(1000000, BlsSensorParser.getSettingsMaxCounterValue(settings))
        assertEquals(100, BlsSensorParser.getSettingsMinCounterValue(settings))
        assertEquals(1, BlsSensorParser.getSettingsOpenFlagValue(settings))
        assertEquals(5, BlsSensorParser.getSettingsPeriodsValue(settings))
        assertEquals(247, HlsSensorParser.getSettingsNetAddressValue(settings))
        assertEquals(2, HlsSensorParser.getSettingsRs485ModeValue(settings))
        assertEquals(1, HlsSensorParser.getSettingsFreqModeValue(settings))
        // Byte 0 holds the signed temperature −12. Bytes 1–2 read little-endian as 0x0800 = 2048
        // for the HLS fuel value.
        val data = bytes(3, 0 to -12, 1 to 0x00, 2 to 0x08)
        assertEquals(-12.0, BlsSensorParser.getDataTermValue(data), 0.0)
        assertEquals(2048, HlsSensorParser.getDataFuelValue(data))
    }

    @Test
    fun firmwareIsTheLastTwoCharactersInTenths() {
        // Firmware comes from the last two characters as tenths: "38" gives 3.8 and "41" gives
        // 4.1. Non-digit text or a null value gives 0.0.
        assertEquals(3.8, BlsSensorParser.getFw("Suota 38".toByteArray()), 1e-6)
        assertEquals(4.1, BtsSensorParser.getFw("fw41".toByteArray()), 1e-6)
        assertEquals(0.0, BrsSensorParser.getFw("v.x".toByteArray()), 0.0)
        assertEquals(0.0, BgsSensorParser.getFw(null), 0.0)
        assertEquals(12, BlsSensorParser.getHw("12".toByteArray()))
        // A trailing NUL after the digits makes the hardware value 0 rather than 12.
        assertEquals(0, BlsSensorParser.getHw("12\u0000".toByteArray()))
    }

    @Test
    fun tooShortValuesGiveZero() {
        // Two bytes are too few for each of these fields, and every parser returns zero instead of
        // failing.
        val short = ByteArray(2)
        assertEquals(0, BlsSensorParser.getInfoCounterValue(short))
        assertEquals(0.0, HlsSensorParser.getInfoBatValue(short), 0.0)
        assertEquals(0, BtsSensorParser.getDataContactValue(short))
        assertEquals(0.0, BgsSensorParser.getLonValue(short), 0.0)
        assertEquals(0, BasSensorParser.getAngleValue(short))
    }

    @Test
    fun btsDataWordAndIBeaconBlock() {
        // 0xFF,0xFF read as a signed 16-bit value gives −1.
        assertEquals(-1, BtsSensorParser.getDataTempValue(bytes(4, 0 to 0xFF, 1 to 0xFF)))
        // The word at offsets 2–3 is 0xCFFF. Its low 12 bits give illumination 4095, and the set
        // upper bits give the magnet and wire flags 1.
        val word = bytes(4, 2 to 0xFF, 3 to 0xCF)
        assertEquals(4095, BtsSensorParser.getDataIlluminationValue(word))
        assertEquals(1, BtsSensorParser.getDataMagnetValue(word))
        assertEquals(1, BtsSensorParser.getDataWireValue(word))
        // The UUID is the 16 bytes from offset 38, printed as uppercase hex. Major (54–55) and
        // minor (56–57) are read big-endian, unlike the fuel counters: 0x12,0x34 gives 0x1234.
        val settings = ByteArray(60).also { (0 until 16).forEach { i -> it[38 + i] = (0xA0 + i).toByte() } }
        settings[54] = 0x12; settings[55] = 0x34; settings[56] = 0xFF.toByte(); settings[57] = 0xFE.toByte()
        assertEquals(0x1234, BtsSensorParser.getIBeaconMajorGroupValue(settings))
        assertEquals(0xFFFE, BtsSensorParser.getIBeaconMinorGroupValue(settings))
        assertEquals("A0A1A2A3A4A5A6A7A8A9AAABACADAEAF", BtsSensorParser.getIBeaconUuidValue(settings))
        assertEquals("00000000000000000000000000000000", BtsSensorParser.getIBeaconUuidValue(ByteArray(59)))
    }

    @Test
    fun basBgsBrsValues() {
        // The BAS angle at offsets 1–2 is 0xFFF6, read signed little-endian as −10. Byte 5 is the
        // temperature, 25.
        val basData = bytes(6, 0 to 4, 1 to 0xF6, 2 to 0xFF, 5 to 25)
        assertEquals(4, BasSensorParser.getStateValue(basData))
        assertEquals(-10, BasSensorParser.getAngleValue(basData))
        assertEquals(25.0, BasSensorParser.getTempValue(basData), 0.0)
        val basInfo = bytes(27, 24 to 0x80, 25 to 0x0D, 26 to 2)
        assertEquals(13.5, BasSensorParser.getInfoBatValue(basInfo), 1e-9)
        assertEquals(2, BasSensorParser.getErrorValue(basInfo))
        // Two little-endian floats: latitude at offset 0 and the settings longitude at offset 4.
        val coordinates = java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .putFloat(55.75f).putFloat(-37.5f).array()
        assertEquals(55.75, BgsSensorParser.getLatValue(coordinates), 0.0)
        assertEquals(-37.5, BgsSensorParser.getSettingsLonValue(coordinates), 0.0)
        // A relay byte of 0 reads as true and 1 as false.
        assertTrue(BrsSensorParser.getDataRelayState(bytes(3, 0 to 0)))
        assertFalse(BrsSensorParser.getDataRelayState(bytes(3, 0 to 1)))
        assertEquals(13.5, BrsSensorParser.getDataBatValue(bytes(3, 1 to 0x80, 2 to 0x0D)), 1e-9)
    }
}
