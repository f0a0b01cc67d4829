/*
 * Immutable UI state for a sensor settings screen: each dropdown keeps an expanded flag, a
 * selected index and an index-to-label option map, beside the advertising interval and iBeacon
 * fields.
 */
package com.gardato.arnavisensorconfigurator.state

/**
 * Each raw string default is built from the numeric argument passed in the same constructor call,
 * so iBeaconMajorGroup = 5 gives "5"; copy() changing only the number leaves the old raw text.
 */
data class BtsSensorSettingsViewState(
    // --- Protocol ---
    val protocolExpanded: Boolean = false,
    val protocolSelected: Int = 0,
    val protocolOptions: Map<Int, String> = mapOf(
        0 to "Закрытый",
        1 to "Открытый"
    ),
    val protocolOptionsV2: Map<Int, String> = mapOf(
        0 to "Закрытый",
        1 to "Открытый",
        2 to "Мини"
    ),

    // --- Advertising ---
    val advIntervalValue: Int = 1,
    val advPowerExpanded: Boolean = false,
    val advPowerSelected: Int = 0,
    val advPowerOptions: Map<Int, String> = mapOf(
        0 to "Минимальная",
        1 to "Средняя",
        2 to "Максимальная"
    ),
    val advProtocolExpanded: Boolean = false,
    val advProtocolSelected: Int = 0,
    val advProtocolOptions: Map<Int, String> = mapOf(
        0 to "Отключен",
        1 to "iBeacon"
    ),

    // --- iBeacon ---
    val iBeaconMajorGroup: Int = 1,
    val iBeaconMajorGroupRawValue: String = iBeaconMajorGroup.toString(),
    val iBeaconMinorGroup: Int = 1,
    val iBeaconMinorGroupRawValue: String = iBeaconMinorGroup.toString(),
    val iBeaconUuid: String = "00000000000000000000000000000000"
)
