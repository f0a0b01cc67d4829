/*
 * Holds the HLS settings screen's state as one immutable value. Each dropdown keeps an expanded
 * flag, a selected key and its options map. The net address and the counters each keep an Int
 * beside the String typed so far, and that String is filled from the Int only at construction.
 */
package com.gardato.arnavisensorconfigurator.state

/**
 * Keys differ from map to map: advPowerOptions runs 1 to 4 and advPowerSelected starts at 1, while
 * rs485ModeOptions runs 0 to 2 and freqModeOptions 0 to 1. A selected value is therefore looked up
 * by key, never by position. maxLevelSelected starts at 4095, one of the two keys of
 * maxLevelOptions.
 */
data class HlsSensorSettingsViewState(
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
    val advPowerSelected: Int = 1,
    val advPowerOptions: Map<Int, String> = mapOf(
        1 to "Высокая",
        2 to "Средняя",
        3 to "Низкая",
        4 to "Минимальная"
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

    // --- Net address, RS485 and frequency ---
    val netAddressValue: Int = 0,
    val netAddressRawValue: String = netAddressValue.toString(),
    val rs485ModeExpanded: Boolean = false,
    val rs485ModeSelected: Int = 0,
    val rs485ModeOptions: Map<Int, String> = mapOf(
        0 to "По счетчику",
        1 to "По таймеру",
        2 to "Нет выхода"
    ),
    val freqModeExpanded: Boolean = false,
    val freqModeSelected: Int = 0,
    val freqModeOptions: Map<Int, String> = mapOf(
        0 to "433",
        1 to "868"
    ),

    // --- Counters ---
    val maxCounterValue: Int = 0,
    val maxCounterRawValue: String = maxCounterValue.toString(),
    val minCounterValue: Int = 0,
    val minCounterRawValue: String = minCounterValue.toString()
)
