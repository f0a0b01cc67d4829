/*
 * Holds one fixed SensorCharacteristics set per sensor model, each built from constants in
 * SensorsCharacteristicsUuidService. Arguments are passed by position, so each must follow the
 * constructor order: service, data, info, password, settings, settingsV2, command. A misplaced
 * constant still compiles, because every parameter is a ParcelUuid.
 */
package com.gardato.arnavisensorconfigurator.service

/**
 * As a Kotlin object, each entry is created once, when the registry is first accessed, and the
 * same instance is shared by all callers.
 */
object SensorCharacteristicsRegistry {

    /**
     * BTS, BLS, BAS, BGS and HLS follow the same pattern with their own prefixed constants, and
     * only BRS departs from it.
     */
    val BTS = SensorCharacteristics(
        SensorsCharacteristicsUuidService.BTS_SENSOR_SERVICE,
        SensorsCharacteristicsUuidService.BTS_DATA,
        SensorsCharacteristicsUuidService.BTS_INFO,
        SensorsCharacteristicsUuidService.BTS_PASSWORD,
        SensorsCharacteristicsUuidService.BTS_SETTINGS,
        SensorsCharacteristicsUuidService.BTS_SETTINGS_V2,
        SensorsCharacteristicsUuidService.BTS_COMNMAND
    )

    val BLS = SensorCharacteristics(
        SensorsCharacteristicsUuidService.BLS_SENSOR_SERVICE,
        SensorsCharacteristicsUuidService.BLS_DATA,
        SensorsCharacteristicsUuidService.BLS_INFO,
        SensorsCharacteristicsUuidService.BLS_PASSWORD,
        SensorsCharacteristicsUuidService.BLS_SETTINGS,
        SensorsCharacteristicsUuidService.BLS_SETTINGS_V2,
        SensorsCharacteristicsUuidService.BLS_COMNMAND
    )

    /**
     * The null in the settingsV2 slot means code reading BRS.settingsV2 must check for its absence
     * before using it.
     */
    val BRS = SensorCharacteristics(
        SensorsCharacteristicsUuidService.BRS_SENSOR_SERVICE,
        SensorsCharacteristicsUuidService.BRS_DATA,
        SensorsCharacteristicsUuidService.BRS_INFO,
        SensorsCharacteristicsUuidService.BRS_PASSWORD,
        SensorsCharacteristicsUuidService.BRS_SETTINGS,
        null, // no settings V2
        SensorsCharacteristicsUuidService.BRS_COMNMAND
    )

    val BAS = SensorCharacteristics(
        SensorsCharacteristicsUuidService.BAS_SENSOR_SERVICE,
        SensorsCharacteristicsUuidService.BAS_DATA,
        SensorsCharacteristicsUuidService.BAS_INFO,
        SensorsCharacteristicsUuidService.BAS_PASSWORD,
        SensorsCharacteristicsUuidService.BAS_SETTINGS,
        SensorsCharacteristicsUuidService.BAS_SETTINGS_V2,
        SensorsCharacteristicsUuidService.BAS_COMNMAND
    )

    val BGS = SensorCharacteristics(
        SensorsCharacteristicsUuidService.BGS_SENSOR_SERVICE,
        SensorsCharacteristicsUuidService.BGS_DATA,
        SensorsCharacteristicsUuidService.BGS_INFO,
        SensorsCharacteristicsUuidService.BGS_PASSWORD,
        SensorsCharacteristicsUuidService.BGS_SETTINGS,
        SensorsCharacteristicsUuidService.BGS_SETTINGS_V2,
        SensorsCharacteristicsUuidService.BGS_COMNMAND
    )

    /**
     * This is the last entry, so a new model needs a new val here with all seven arguments in the
     * same order.
     */
    val HLS = SensorCharacteristics(
        SensorsCharacteristicsUuidService.HLS_SENSOR_SERVICE,
        SensorsCharacteristicsUuidService.HLS_DATA,
        SensorsCharacteristicsUuidService.HLS_INFO,
        SensorsCharacteristicsUuidService.HLS_PASSWORD,
        SensorsCharacteristicsUuidService.HLS_SETTINGS,
        SensorsCharacteristicsUuidService.HLS_SETTINGS_V2,
        SensorsCharacteristicsUuidService.HLS_COMNMAND
    )
}
