/*
 * Holds everything the BAS settings screen shows as one immutable value. Each dropdown keeps an
 * expanded flag, a selected key and its options map, and each numeric field keeps an Int beside
 * the String typed so far. Changes are made with copy, so any default that reads an earlier
 * parameter is computed only when the object is first built.
 */
package com.gardato.arnavisensorconfigurator.state

/**
 * Selected values are map keys, not positions: the detection mode keys are 0, 4, 5, 6, 9, 10 and
 * 32, so the third entry is selected as 5. filteringDetectionOptions starts as the rotation map,
 * which holds only key 0. Neither it nor the raw strings follow a later copy: copy(delayOnValue =
 * 7) leaves delayOnRawValue at "0" unless both are passed.
 */
data class BasSensorSettingsViewState(
    // --- Protocol ---
    val isProtocolExpanded: Boolean = false,
    val protocolSelected: Int = 0,
    val protocolOptions: Map<Int, String> = mapOf(
        0 to "Закрытый",
        1 to "Открытый"
    ),

    // --- Advertising ---
    val advIntervalValue: Int = 1,
    val isAdvPowerExpanded: Boolean = false,
    val advPowerSelected: Int = 0,
    val advPowerOptions: Map<Int, String> = mapOf(
        0 to "Минимальная",
        1 to "Средняя",
        2 to "Максимальная"
    ),
    val advProtocolSelected: Int = 0,

    // --- Detection mode ---
    val isDetectionModeExpanded: Boolean = false,
    val detectionModeSelected: Int = 0,
    val detectionModeOptions: Map<Int, String> = mapOf(
        0 to "Склад",
        4 to "Вращение перпендикулярно оси",
        5 to "Вращение параллельно оси",
        6 to "Угол",
        9 to "Ковш",
        10 to "Отвал",
        32 to "Вибрация"
    ),

    // --- Filtering (the rotation modes offer fewer options than the others) ---
    val isFilteringExpanded: Boolean = false,
    val isFilteringEnabled: Boolean = false,
    val filteringSelected: Int = 0,
    val filteringDetectionRotationOptions: Map<Int, String> = mapOf(
        0 to "Нет"
    ),
    val filteringDetectionOtherOptions: Map<Int, String> = mapOf(
        0 to "Нет",
        1 to "Низкая",
        2 to "Средняя",
        3 to "Высокая"
    ),
    val filteringDetectionOptions: Map<Int, String> = filteringDetectionRotationOptions,

    // --- Delays and thresholds ---
    val isDelayOnEnabled: Boolean = false,
    val delayOnValue: Int = 0,
    val delayOnRawValue: String = delayOnValue.toString(),
    val isDelayOffEnabled: Boolean = false,
    val delayOffValue: Int = 0,
    val delayOffRawValue: String = delayOffValue.toString(),
    val isUpThrEnabled: Boolean = false,
    val upThrValue: Int = 0,
    val upThrRawValue: String = upThrValue.toString(),
    val isDownThrEnabled: Boolean = false,
    val downThrValue: Int = 0,
    val downThrRawValue: String = downThrValue.toString(),
    val rpmMaxValue: Int = 0,
    val rpmMaxRawValue: String = rpmMaxValue.toString(),

    // --- Manual mode ---
    val showManualModeDialogState: Boolean = false,
)
