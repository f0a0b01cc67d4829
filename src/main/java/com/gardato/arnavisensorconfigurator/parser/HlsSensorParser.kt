/*
 * Turns raw sensor byte arrays into numbers using the same byte positions as BlsSensorParser for
 * version strings, settings, info and data, plus three single-byte settings at indices 23, 24 and
 * 25. Each getter stands alone with no shared state: it checks that the array reaches the highest
 * index it reads, returns 0 or 0.0 if not, and otherwise builds its value from fixed offsets.
 * Multi-byte fields are little-endian with bytes taken as unsigned.
 */
package com.gardato.arnavisensorconfigurator.parser

import java.nio.ByteBuffer
import java.nio.ByteOrder

object HlsSensorParser {

   /**
    * Parses the full text, so "7" gives 7 while "7 " gives 0.
    */
   fun getHw(data: ByteArray): Int {
      if (data.isEmpty()) return 0
      val hwString = String(data, Charsets.UTF_8)
      return hwString.toIntOrNull() ?: 0
   }

   /**
    * The elvis return exits early on null; otherwise only the last two characters are parsed, so
    * "v1.23" becomes "23" and then 2.3.
    */
   fun getFw(data: ByteArray?): Double {
      val fwString = String(
         data ?: return 0.0,
         Charsets.UTF_8
      ).takeLast(2)
      val fwValue = fwString.toFloatOrNull() ?: 0.0f
      return if (fwValue > 0) (fwValue / 10f).toDouble() else 0.0
   }

   fun getSettingsMaxCounterValue(data: ByteArray): Int {
      if (data.size < 9) return 0
      // toUByte stops sign extension: byte 0x90 becomes 144, not -112, before shifting.
      val b5 = data[5].toUByte().toInt()
      val b6 = data[6].toUByte().toInt()
      val b7 = data[7].toUByte().toInt()
      val b8 = data[8].toUByte().toInt()
      // Bytes 5..8 assemble low to high: 40 42 0F 00 gives 0x000F4240 = 1000000.
      return b8 shl 24 or (b7 shl 16) or (b6 shl 8) or b5
   }

   fun getSettingsMinCounterValue(data: ByteArray): Int {
      if (data.size < 13) return 0
      val b9 = data[9].toUByte().toInt()
      val b10 = data[10].toUByte().toInt()
      val b11 = data[11].toUByte().toInt()
      val b12 = data[12].toUByte().toInt()
      return b12 shl 24 or (b11 shl 16) or (b10 shl 8) or b9
   }

   fun getSettingsMaxLevelValue(data: ByteArray): Int {
      if (data.size < 3) return 0
      val b1 = data[1].toUByte().toInt()
      val b2 = data[2].toUByte().toInt()
      // Unsigned 16-bit from bytes 1 and 2, so the range is 0..65535; FF FF gives 65535.
      return b2 shl 8 or b1
   }

   fun getSettingsMinLevelValue(data: ByteArray): Int {
      if (data.size < 5) return 0
      val b3 = data[3].toUByte().toInt()
      val b4 = data[4].toUByte().toInt()
      return b4 shl 8 or b3
   }

   fun getSettingsLevelFiltrationValue(data: ByteArray): Int {
      if (data.isEmpty()) return 0
      return data[0].toUByte().toInt()
   }

   fun getSettingsOpenFlagValue(data: ByteArray): Int {
      if (data.size < 14) return 0
      return data[13].toUByte().toInt()
   }

   fun getSettingsFreqModeValue(data: ByteArray): Int {
      if (data.size < 26) return 0
      // Index 25 is the highest read in this parser, so a settings array needs at least 26 bytes
      // for every settings getter to return data.
      return data[25].toUByte().toInt()
   }

   fun getSettingsRs485ModeValue(data: ByteArray): Int {
      if (data.size < 25) return 0
      return data[24].toUByte().toInt()
   }

   fun getSettingsNetAddressValue(data: ByteArray): Int {
      if (data.size < 24) return 0
      return data[23].toUByte().toInt()
   }

   fun getSettingsV2AdvIntervalValue(data: ByteArray): Int {
      if (data.isEmpty()) return 0
      // Signed, so values above 127 come back negative, e.g. 0x80 gives -128.
      return data[0].toInt()
   }

   fun getSettingsV2AdvPowerValue(data: ByteArray): Int {
      if (data.size < 2) return 0
      return data[1].toInt()
   }

   fun getSettingsPeriodsValue(data: ByteArray): Int {
      if (data.size < 23) return 0
      return data[22].toUByte().toInt()
   }

   fun getInfoBatValue(data: ByteArray): Double {
      if (data.size < 22) return 0.0
      val b20 = data[20].toUByte().toInt()
      val b21 = data[21].toUByte().toInt()
      val rawValue = b21 shl 8 or b20
      // Divides by 256: bytes 00 01 give 256 / 256 = 1.0 and 40 0C give 3136 / 256 = 12.25.
      return (rawValue / 256f).toDouble()
   }

   fun getInfoWorkTimeValue(data: ByteArray): Int {
      if (data.size < 16) return 0
      // Offsets 12..15 are read through a wrapped view of the same array in little-endian order.
      return ByteBuffer.wrap(data, 12, 4).order(ByteOrder.LITTLE_ENDIAN).int
   }

   fun getInfoRestartsValue(data: ByteArray): Int {
      if (data.size < 4) return 0
      val b0 = data[0].toUByte().toInt()
      val b1 = data[1].toUByte().toInt()
      val b2 = data[2].toUByte().toInt()
      val b3 = data[3].toUByte().toInt()
      return b3 shl 24 or (b2 shl 16) or (b1 shl 8) or b0
   }

   fun getInfoConnectionsValue(data: ByteArray): Int {
      if (data.size < 8) return 0
      val b4 = data[4].toUByte().toInt()
      val b5 = data[5].toUByte().toInt()
      val b6 = data[6].toUByte().toInt()
      val b7 = data[7].toUByte().toInt()
      return b7 shl 24 or (b6 shl 16) or (b5 shl 8) or b4
   }

   fun getInfoAuthsValue(data: ByteArray): Int {
      if (data.size < 12) return 0
      val b8 = data[8].toUByte().toInt()
      val b9 = data[9].toUByte().toInt()
      val b10 = data[10].toUByte().toInt()
      val b11 = data[11].toUByte().toInt()
      return b11 shl 24 or (b10 shl 16) or (b9 shl 8) or b8
   }

   fun getInfoCounterValue(data: ByteArray): Int {
      if (data.size < 20) return 0
      val b16 = data[16].toUByte().toInt()
      val b17 = data[17].toUByte().toInt()
      val b18 = data[18].toUByte().toInt()
      val b19 = data[19].toUByte().toInt()
      return b19 shl 24 or (b18 shl 16) or (b17 shl 8) or b16
   }

   fun getInfoErrorValue(data: ByteArray): Int {
      if (data.size < 23) return 0
      return data[22].toUByte().toInt()
   }

   fun getDataTermValue(data: ByteArray): Double {
      if (data.isEmpty()) return 0.0
      // Signed conversion, so byte 0xE2 gives -30.0.
      return data[0].toDouble()
   }

   fun getDataFuelValue(data: ByteArray): Int {
      if (data.size < 3) return 0
      val b1 = data[1].toUByte().toInt()
      val b2 = data[2].toUByte().toInt()
      // Bytes 1 (low) and 2 (high); 10 27 gives 10000.
      return b2 shl 8 or b1
   }
}
