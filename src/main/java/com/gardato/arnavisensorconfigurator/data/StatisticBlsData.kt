package com.gardato.arnavisensorconfigurator.data

/**
 * BLS values sent once per session to the statistics server.
 */
data class StatisticBlsData(
    val mac: String,
    val bat: Double,
    val fw: Double,
    val protocolFlag: Int,
    val level: Int,
    val temp: Double,
    val workTime: Int,
    val resetCount: Int,
    val connectionsCount: Int,
    val passwordsCount: Int,
    val countFullFuel: Int,
    val countEmpty: Int,
    val periodCount: Int,
    val rawCounter: Int,
    val filterLevel: Int,
    val error: Int
)
