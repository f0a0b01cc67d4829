package com.gardato.arnavisensorconfigurator.data

/**
 * BGS values sent once per session to the statistics server.
 */
data class StatisticBgsData(
    val mac: String,
    val bat: Double,
    val fw: Double,
    val workTime: Int,
    val resetCount: Int,
    val connectionsCount: Int,
    val passwordsCount: Int,
    val rawCounter: Int,
    val error: Int
)
