package com.gardato.arnavisensorconfigurator.data

/**
 * BAS values sent once per session to the statistics server.
 */
data class StatisticBasData(
    val mac: String,
    val bat: Double,
    val fw: Double,
    val protocolFlag: Int,
    val angle: Int,
    val state: Int,
    val revo: Int,
    val temp: Double,
    val detectionMode: Int,
    val workTime: Int,
    val resetCount: Int,
    val connectionsCount: Int,
    val passwordsCount: Int,
    val rawCounter: Int,
    val error: Int,
    val filterValue: Int
)
