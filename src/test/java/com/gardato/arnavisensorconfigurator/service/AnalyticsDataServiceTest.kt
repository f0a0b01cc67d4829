package com.gardato.arnavisensorconfigurator.service

import com.gardato.arnavisensorconfigurator.stubs.statistics.StatisticsServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyticsDataServiceTest {
    @Test
    fun debugBuildSendsNothingAndSaysSo() {
        // The server object is shared across tests, so its recorded queries are cleared first and
        // only this call's queries count.
        val server = StatisticsServer.shared.also { it.queries.clear() }
        AnalyticsDataService.sendSensorNewPassword("AA:BB:CC:DD:EE:FF", "12345678")
        assertTrue(server.queries.isEmpty())
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("sendSensorNewPassword canceled in debug mode") })
    }
}
