/*
 * Pins UtilsService's pure helpers to worked examples: time strings, battery and bounded
 * percentages, and unclamped linear mapping.
 */
package com.gardato.arnavisensorconfigurator.service

import org.junit.Assert.assertEquals
import org.junit.Test

class UtilsServiceTest {
    @Test
    fun timesAreFormattedByTheirLargestUnits() {
        // 93784 s is 86400 (1 day) plus 7384; 7384 is 7200 (2 h) plus 184, which is 3 min 4 s.
        assertEquals("01д 02ч 03м 04с", UtilsService.timeInSecToFormatString(93784))
        // Only the two largest units are kept, unspaced: 7384 s drops its 4 s and 93784 s drops
        // its minutes.
        assertEquals("02м12с", UtilsService.getTimeByValue(132))
        assertEquals("02ч03м", UtilsService.getTimeByValue(7384))
        assertEquals("01д02ч", UtilsService.getTimeByValue(93784))
        // An exact day still shows the smaller unit as 00.
        assertEquals("01д00ч", UtilsService.getTimeByValue(86400))
    }

    @Test
    fun percentagesAreClampedAndTruncated() {
        // The expected values fit a linear scale from 3.2 V (0%) to 3.7 V (100%).
        assertEquals(50, UtilsService.getBatPercentByValue(3.425))
        assertEquals(0, UtilsService.getBatPercentByValue(3.2))
        assertEquals(100, UtilsService.getBatPercentByValue(3.7))
        assertEquals(75, UtilsService.getPercentByValue(45, 60))
        // 70 of 60 clamps to 100, and a zero maximum gives 0 instead of a division by zero.
        assertEquals(100, UtilsService.getPercentByValue(70, 60))
        assertEquals(0, UtilsService.getPercentByValue(5, 0))
    }

    @Test
    fun mapValueInterpolatesWithoutClamping() {
        assertEquals(150.0, UtilsService.mapValue(5.0, 0.0, 10.0, 100.0, 200.0), 1e-9)
        // 15 is past the input range and maps past 200 as well.
        assertEquals(250.0, UtilsService.mapValue(15.0, 0.0, 10.0, 100.0, 200.0), 1e-9)
        // The output range may run downward: the input maximum 70 lands on the output end, 12.
        assertEquals(12.0, UtilsService.mapValue(70.0, -40.0, 70.0, 260.0, 12.0), 1e-9)
    }
}
