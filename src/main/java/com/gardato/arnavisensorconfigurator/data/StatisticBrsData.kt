package com.gardato.arnavisensorconfigurator.data

/**
 * BRS values sent once per session to the statistics server.
 */
data class StatisticBrsData(
    val mac: String,
    val bat: Double,
    val fw: Double,
    val protocolFlag: Int,
    val value: Double,
    val workTime: Int,
    val resetCount: Int,
    val connectionsCount: Int,
    val passwordsCount: Int
)
