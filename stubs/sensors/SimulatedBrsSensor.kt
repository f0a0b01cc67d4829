// Simulated BLE sensor: stand-in for a real BRS relay, as the app reads and switches it.
package com.gardato.arnavisensorconfigurator.stubs.sensors

import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import com.gardato.arnavisensorconfigurator.service.SensorCharacteristicsRegistry
import kotlin.math.roundToInt

/**
 * DATA: [0] relay (1 = released, 0 = switched on, which the app shows as locked), [1..2] battery V × 256.
 * SETTINGS: [13] protocol (0 closed, 1 open), [14..21] password. No SETTINGS_V2 and no battery level characteristic.
 * Commands: 0x07 releases the relay, 0x08 switches it on.
 */
class SimulatedBrsSensor internal constructor(address: String) :
    SimulatedSensor(BleDeviceType.BRS, address, SensorCharacteristicsRegistry.BRS, settingsSize = 32, hasSettingsV2 = false) {

    override val hasBatteryLevel = false

    /** The relay byte of DATA. */
    @Volatile var relay: Int = 1

    /** The relay as the app reads it: true for every relay byte but 1. */
    val relayState: Boolean get() = relay != 1

    init {
        firmware = "BRS-12"
        settings[13] = 1
        setPassword("00000000")
    }

    override fun data(): ByteArray = byteArrayOf(relay.toByte()) + le16((batteryVolts * 256).roundToInt())

    override fun info(): ByteArray = infoHead(23, 0)
        .putShort(20, (batteryVolts * 256).roundToInt().toShort())
        .put(22, error.toByte())
        .array()

    override fun command(code: Int): Int {
        relay = when (code) {
            COMMAND_RELEASE -> 1
            COMMAND_SWITCH_ON -> 0
            else -> return GATT_REQUEST_NOT_SUPPORTED
        }
        return GATT_SUCCESS
    }

    /** [0x64, relay, battery × 10 V, fw × 10]. */
    override fun manufacturerData(): ByteArray? =
        if (protocol == 0) null
        else byteArrayOf(0x64, relay.toByte(), (batteryVolts * 10).roundToInt().toByte(), firmwareTenths().toByte())

    private companion object {
        const val COMMAND_RELEASE = 0x07
        const val COMMAND_SWITCH_ON = 0x08
    }
}
