package com.gardato.arnavisensorconfigurator.service

import com.gardato.arnavisensorconfigurator.BuildConfig
import com.gardato.arnavisensorconfigurator.data.FuelTableRowData
import com.gardato.arnavisensorconfigurator.stubs.statistics.StatisticsServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeFalse
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyticsDataServiceTest {
    private val server = StatisticsServer.shared.also { it.queries.clear() }

    @Test
    fun debugBuildSendsNothingAndSaysSo() {
        assumeTrue(BuildConfig.DEBUG)
        AnalyticsDataService.sendSensorNewPassword("AA:BB:CC:DD:EE:FF", "12345678")
        assertTrue(server.queries.isEmpty())
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("sendSensorNewPassword canceled in debug mode") })
    }

    @Test
    fun releaseBuildSendsThePasswordAndTableUnderTheServersKeys() {
        assumeFalse(BuildConfig.DEBUG)
        AnalyticsDataService.sendSensorNewPassword("AA:BB:CC:DD:EE:FF", "12345678")
        AnalyticsDataService.sendFuelTableData("AA:BB:CC:DD:EE:FF", listOf(FuelTableRowData(0, 10, true), FuelTableRowData(50, 900, true)), "бак")
        assertEquals(
            listOf(
                mapOf("ver" to "1", "mac" to "AABBCCDDEEFF", "pos" to "12345678"),
                mapOf("ver" to "1", "mac" to "AABBCCDDEEFF", "lov" to "10,900", "lol" to "0,50", "com" to "бак"),
            ),
            server.queries,
        )
    }
}
