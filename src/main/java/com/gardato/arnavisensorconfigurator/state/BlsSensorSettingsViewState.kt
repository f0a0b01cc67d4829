/*
 * Holds the BLS settings screen's state as one immutable value, with a selected key and options
 * map for each dropdown, and an Int plus the typed String for each counter field.
 */
package com.gardato.arnavisensorconfigurator.state

/**
 * maxLevelSelected is a key of maxLevelOptions (1023 or 4095) and starts at 4095. The raw counter
 * strings come from their Ints only at construction, so a copy must set both.
 */
data class BlsSensorSettingsViewState(
    // --- Protocol ---
    val protocolExpanded: Boolean = false,
    val protocolSelected: Int = 0,
    val protocolOptions: Map<Int, String> = mapOf(
        0 to "Закрытый",
        1 to "Открытый"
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

    // --- Level ---
    val levelFilterValue: Int = 0,
    val minLevelValue: Int = 1,
    val maxLevelExpanded: Boolean = false,
    val maxLevelSelected: Int = 4095,
    val maxLevelOptions: Map<Int, String> = mapOf(
        1023 to "1 - 1023",
        4095 to "1 - 4095"
    ),

    // --- Counters ---
    val maxCounterValue: Int = 0,
    val maxCounterRawValue: String = maxCounterValue.toString(),
    val minCounterValue: Int = 0,
    val minCounterRawValue: String = minCounterValue.toString()
)
