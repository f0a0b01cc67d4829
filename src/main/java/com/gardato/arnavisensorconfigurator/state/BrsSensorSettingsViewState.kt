package com.gardato.arnavisensorconfigurator.state

/**
 * The selected value is a key into the options map.
 */
data class BrsSensorSettingsViewState(
    // --- Protocol ---
    val protocolExpanded: Boolean = false,
    val protocolSelected: Int = 0,
    val protocolOptions: Map<Int, String> = mapOf(
        0 to "Закрытый",
        1 to "Открытый"
    )
)
