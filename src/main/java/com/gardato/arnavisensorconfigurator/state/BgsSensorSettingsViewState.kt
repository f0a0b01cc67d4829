package com.gardato.arnavisensorconfigurator.state

// Ключ - код мощности, Значение - строка для отображения в UI
data class BgsSensorSettingsViewState(
    val advIntervalValue: Int = 1, // Храним только само число
    val advPowerExpanded: Boolean = false, // Состояние для Exposed Дропдауна
    val advPowerSelected: Int = 0, // Храним только выбранное значение
    val advPowerOptions: Map<Int, String> = mapOf(
        0 to "Минимальная",
        1 to "Средняя",
        2 to "Максимальная"
    ),
    val advProtocolSelected: Int = 0, // Храним только выбранное значение

    val latValue: Double = 0.0,
    val latRawValue: String = latValue.toString(),
    val lonValue: Double = 0.0,
    val lonRawValue: String = lonValue.toString()
)
