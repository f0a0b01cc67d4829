package com.gardato.arnavisensorconfigurator.data

/**
 * The user's position; 0.0, 0.0 until a fix arrives.
 */
data class UserLocation(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0
)
