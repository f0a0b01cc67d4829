package com.gardato.arnavisensorconfigurator.service

import android.os.ParcelUuid

/**
 * Object that stores characteristics uuid for BT Sensors
 */
object SensorsCharacteristicsUuidService {

    // Battery Service
    /**
     * Battery level uuid
     */
    val SENSOR_BATTERY_INFORMATION_SERVICE: ParcelUuid = ParcelUuid.fromString("00002a19-0000-1000-8000-00805f9b34fb")
    /**
     * Firmware version string
     */
    val SENSOR_FIRMWARE_REVISION: ParcelUuid =  ParcelUuid.fromString("00002a26-0000-1000-8000-00805f9b34fb")
    /**
     * Hardware version string
     */
    val SENSOR_HARDWARE_REVISION: ParcelUuid =  ParcelUuid.fromString("00002a27-0000-1000-8000-00805f9b34fb")

    // BTS
    /**
     * BTS Service uuid
     */
    val BTS_SENSOR_SERVICE: ParcelUuid = ParcelUuid.fromString("A4825253-6C37-4182-95F3-883030673558")
    /**
     * BTS Data uuid
     */
    val BTS_DATA: ParcelUuid = ParcelUuid.fromString("A4822DF0-6C37-4182-95F3-883030673558")
    /**
     * BTS Info uuid
     */
    val BTS_INFO: ParcelUuid = ParcelUuid.fromString("A4822DF1-6C37-4182-95F3-883030673558")
    /**
     * BTS Password uuid
     */
    val BTS_PASSWORD: ParcelUuid = ParcelUuid.fromString("A4822DF2-6C37-4182-95F3-883030673558")
    /**
     * BTS Settings uuid
     */
    val BTS_SETTINGS: ParcelUuid = ParcelUuid.fromString("A4822DF3-6C37-4182-95F3-883030673558")
    /**
     * BTS Settings v2 uuid
     */
    val BTS_SETTINGS_V2: ParcelUuid = ParcelUuid.fromString("A4822DF6-6C37-4182-95F3-883030673558")
    /**
     * BTS Command uuid
     */
    val BTS_COMNMAND: ParcelUuid = ParcelUuid.fromString("A4822DF4-6C37-4182-95F3-883030673558")

    // BLS
    /**
     * BLS Service uuid
     */
    val BLS_SENSOR_SERVICE: ParcelUuid = ParcelUuid.fromString("A4825243-6C37-4182-95F3-883030673558")
    /**
     * BLS Data uuid
     */
    val BLS_DATA: ParcelUuid = ParcelUuid.fromString("A4822DE0-6C37-4182-95F3-883030673558")
    /**
     * BLS Info uuid
     */
    val BLS_INFO: ParcelUuid = ParcelUuid.fromString("A4822DE1-6C37-4182-95F3-883030673558")
    /**
     * BLS Password uuid
     */
    val BLS_PASSWORD: ParcelUuid = ParcelUuid.fromString("A4822DE2-6C37-4182-95F3-883030673558")
    /**
     * BLS Settings uuid
     */
    val BLS_SETTINGS: ParcelUuid = ParcelUuid.fromString("A4822DE3-6C37-4182-95F3-883030673558")
    /**
     * BLS Settings v2 uuid
     */
    val BLS_SETTINGS_V2: ParcelUuid = ParcelUuid.fromString("A4822DE6-6C37-4182-95F3-883030673558")
    /**
     * BLS Command uuid
     */
    val BLS_COMNMAND: ParcelUuid = ParcelUuid.fromString("A4822DE4-6C37-4182-95F3-883030673558")

    // BRS
    /**
     * BRS Service uuid
     */
    val BRS_SENSOR_SERVICE: ParcelUuid = ParcelUuid.fromString("A4825263-6C37-4182-95F3-883030673558")
    /**
     * BRS Data uuid
     */
    val BRS_DATA: ParcelUuid = ParcelUuid.fromString("A4822DD0-6C37-4182-95F3-883030673558")
    /**
     * BRS Info uuid
     */
    val BRS_INFO: ParcelUuid = ParcelUuid.fromString("A4822DD1-6C37-4182-95F3-883030673558")
    /**
     * BRS Password uuid
     */
    val BRS_PASSWORD: ParcelUuid = ParcelUuid.fromString("A4822DD2-6C37-4182-95F3-883030673558")
    /**
     * BRS Settings uuid
     */
    val BRS_SETTINGS: ParcelUuid = ParcelUuid.fromString("A4822DD3-6C37-4182-95F3-883030673558")
    /**
     * BRS Command uuid
     */
    val BRS_COMNMAND: ParcelUuid = ParcelUuid.fromString("A4822DD4-6C37-4182-95F3-883030673558")

    // BAS
    /**
     * BAS Service uuid
     */
    val BAS_SENSOR_SERVICE: ParcelUuid = ParcelUuid.fromString("A4825273-6C37-4182-95F3-883030673558")
    /**
     * BAS Data uuid
     */
    val BAS_DATA: ParcelUuid = ParcelUuid.fromString("A4822D00-6C37-4182-95F3-883030673558")
    /**
     * BAS Info uuid
     */
    val BAS_INFO: ParcelUuid = ParcelUuid.fromString("A4822D01-6C37-4182-95F3-883030673558")
    /**
     * BAS Password uuid
     */
    val BAS_PASSWORD: ParcelUuid = ParcelUuid.fromString("A4822D02-6C37-4182-95F3-883030673558")
    /**
     * BAS Settings uuid
     */
    val BAS_SETTINGS: ParcelUuid = ParcelUuid.fromString("A4822D03-6C37-4182-95F3-883030673558")
    /**
     * BAS Settings v2 uuid
     */
    val BAS_SETTINGS_V2: ParcelUuid = ParcelUuid.fromString("A4822D06-6C37-4182-95F3-883030673558")
    /**
     * BAS Command uuid
     */
    val BAS_COMNMAND: ParcelUuid = ParcelUuid.fromString("A4822D04-6C37-4182-95F3-883030673558")

    // BGS
    /**
     * BGS Service uuid
     */
    val BGS_SENSOR_SERVICE: ParcelUuid = ParcelUuid.fromString("A4825293-6C37-4182-95F3-883030673558")
    /**
     * BGS Data uuid
     */
    val BGS_DATA: ParcelUuid = ParcelUuid.fromString("A4822D20-6C37-4182-95F3-883030673558")
    /**
     * BGS Info uuid
     */
    val BGS_INFO: ParcelUuid = ParcelUuid.fromString("A4822D21-6C37-4182-95F3-883030673558")
    /**
     * BGS Password uuid
     */
    val BGS_PASSWORD: ParcelUuid = ParcelUuid.fromString("A4822D22-6C37-4182-95F3-883030673558")
    /**
     * BGS Settings uuid
     */
    val BGS_SETTINGS: ParcelUuid = ParcelUuid.fromString("A4822D23-6C37-4182-95F3-883030673558")
    /**
     * BGS Settings v2 uuid
     */
    val BGS_SETTINGS_V2: ParcelUuid = ParcelUuid.fromString("A4822D26-6C37-4182-95F3-883030673558")
    /**
     * BGS Command uuid
     */
    val BGS_COMNMAND: ParcelUuid = ParcelUuid.fromString("A4822D24-6C37-4182-95F3-883030673558")

    // HLS
    /**
     * HLS Service uuid
     */
    val HLS_SENSOR_SERVICE: ParcelUuid = ParcelUuid.fromString("A48252A3-6C37-4182-95F3-883030673558")
    /**
     * HLS Data uuid
     */
    val HLS_DATA: ParcelUuid = ParcelUuid.fromString("A48223E0-6C37-4182-95F3-883030673558")
    /**
     * HLS Info uuid
     */
    val HLS_INFO: ParcelUuid = ParcelUuid.fromString("A48223E1-6C37-4182-95F3-883030673558")
    /**
     * HLS Password uuid
     */
    val HLS_PASSWORD: ParcelUuid = ParcelUuid.fromString("A48223E2-6C37-4182-95F3-883030673558")
    /**
     * HLS Settings uuid
     */
    val HLS_SETTINGS: ParcelUuid = ParcelUuid.fromString("A48223E3-6C37-4182-95F3-883030673558")
    /**
     * HLS Settings v2 uuid
     */
    val HLS_SETTINGS_V2: ParcelUuid = ParcelUuid.fromString("A48223E6-6C37-4182-95F3-883030673558")
    /**
     * HLS Command uuid
     */
    val HLS_COMNMAND: ParcelUuid = ParcelUuid.fromString("A48223E4-6C37-4182-95F3-883030673558")

    // OTA
    /**
     * OTA Service uuid
     */
    val OTA_SERVICE: ParcelUuid = ParcelUuid.fromString("0000fee0-0000-1000-8000-00805f9b34fb")
    /**
     * OTA characteristic uuid
     */
    val OTA_CHARACTERISTIC: ParcelUuid = ParcelUuid.fromString("0000fee1-0000-1000-8000-00805f9b34fb")
}
