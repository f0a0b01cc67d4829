package com.gardato.arnavisensorconfigurator.data

/**
 * BTS values sent once per session to the statistics server.
 */
data class StatisticBtsData(
    val mac: String,
    val bat: Double,
    val fw: Double,
    val protocolFlag: Int,
    val temp: Double,
    val workTime: Int,
    val resetCount: Int,
    val connectionsCount: Int,
    val passwordsCount: Int,
    val rawCounter: Int,
    val error: Int
)
