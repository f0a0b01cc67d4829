// Simulated BLE sensor: a stand-in for a real BLS/HLS/BTS/BRS/BAS/BGS device, joined to the app under Robolectric
// through its Bluetooth shadows (see SimulatedSensors). This file holds what every sensor type shares: the GATT
// table, the password, the SETTINGS/SETTINGS_V2 blocks, INFO counters, commands and the OTA engine.
package com.gardato.arnavisensorconfigurator.stubs.sensors

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import com.gardato.arnavisensorconfigurator.service.SensorCharacteristics
import com.gardato.arnavisensorconfigurator.service.SensorsCharacteristicsUuidService
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One simulated sensor. Its state lives in the byte blocks a real one keeps (SETTINGS with the password inside it,
 * SETTINGS_V2) and in the measured quantities of each type; DATA, INFO and the advertisement are built from them on
 * every read. Everything the app sends is handled on the simulator's own thread, the way a device answers over the air.
 */
abstract class SimulatedSensor internal constructor(
    val type: BleDeviceType,
    val address: String,
    internal val uuids: SensorCharacteristics,
    settingsSize: Int,
    hasSettingsV2: Boolean,
) {
    /** Name the device advertises and Android caches for it. */
    val name: String = "$type-" + address.takeLast(5).replace(":", "")

    /** Signal strength the phone measures (scan results and readRemoteRssi). */
    @Volatile var rssi: Int = -60

    /** 0x2A26: the last two characters are the version in tenths. */
    @Volatile var firmware: String = "$type-10"

    /** 0x2A27: the hardware revision as a plain number. */
    @Volatile var hardware: String = "3"

    /** Battery (or supply) voltage the sensor measures. */
    @Volatile var batteryVolts: Double = 3.47

    /** Error code the sensor reports in INFO (0 = none). */
    @Volatile var error: Int = 0

    /** Largest ATT MTU the sensor's stack accepts. */
    @Volatile var maxMtu: Int = 247

    /** How long a restart keeps the sensor off the air. */
    @Volatile var restartMillis: Long = 500

    @Volatile var restarts: Int = 0
        internal set
    @Volatile var connections: Int = 0
        internal set
    @Volatile var auths: Int = 0
        internal set

    /** Firmware update engine behind the OTA characteristic (0xFEE1). */
    val ota = SimulatedOta()

    protected var settings = ByteArray(settingsSize)
    protected var settingsV2: ByteArray? = if (hasSettingsV2) ByteArray(60) else null

    /** Offset of the 8 password bytes in the SETTINGS block. */
    protected open val passwordOffset = 14

    /** Whether the sensor offers the standard battery level (0x2A19). */
    protected open val hasBatteryLevel = true

    private val receivedCommands = CopyOnWriteArrayList<Int>()
    private var workSeconds = 0L
    private var poweredOnAt = System.currentTimeMillis()
    @Volatile internal var offAirUntil = 0L
    internal val links = CopyOnWriteArrayList<SimulatedGattLink>()

    // ---- state as the tests see it ----

    /** The password the sensor holds now (the 8 bytes inside its SETTINGS block). */
    val password: String @Synchronized get() = String(settings, passwordOffset, 8, Charsets.US_ASCII)

    /** Copy of the SETTINGS block as the sensor holds it. */
    @Synchronized fun settingsBytes(): ByteArray = settings.copyOf()

    /** Copy of the SETTINGS_V2 block, or null when this sensor has none. */
    @Synchronized fun settingsV2Bytes(): ByteArray? = settingsV2?.copyOf()

    /** Every command byte the sensor has accepted, oldest first. */
    val commands: List<Int> get() = receivedCommands.toList()

    val lastCommand: Int? get() = receivedCommands.lastOrNull()

    /** Advertising protocol from SETTINGS[13]: 0 closed (no manufacturer data), 1 open, 2 mini. */
    val protocol: Int @Synchronized get() = settings[13].toInt()

    /** Seconds the sensor has worked, restarts included. */
    val workTime: Int @Synchronized get() = (workSeconds + (System.currentTimeMillis() - poweredOnAt) / 1000).toInt()

    /** Whether a phone is connected now. */
    val isConnected: Boolean get() = links.any { it.isOpen }

    @Synchronized fun setPassword(value: String) {
        require(value.length == 8)
        value.toByteArray(Charsets.US_ASCII).copyInto(settings, passwordOffset)
    }

    /** Battery level in percent, on the app's scale (3.35 V = 0 %, 3.50 V = 100 %). */
    open val batteryPercent: Int get() = ((batteryVolts - 3.35) / 0.15 * 100).toInt().coerceIn(0, 100)

    // ---- what each type fills in ----

    /** DATA as the sensor measures it now. */
    protected abstract fun data(): ByteArray

    /** INFO; [infoHead] gives the part every type shares. */
    protected abstract fun info(): ByteArray

    /** Manufacturer data after the company id, or null when the sensor does not advertise it. */
    internal abstract fun manufacturerData(): ByteArray?

    /** A command byte other than restart; returns the ATT status. */
    protected open fun command(code: Int): Int = GATT_REQUEST_NOT_SUPPORTED

    /** Called once a second while powered. */
    protected open fun tick() {}

    /** Called after the app has written SETTINGS or SETTINGS_V2. */
    protected open fun settingsChanged() {}

    /** 0x2A19 contents. */
    protected open fun batteryLevel(): ByteArray = byteArrayOf(batteryPercent.toByte())

    protected fun infoHead(size: Int, counter: Int): ByteBuffer =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(restarts).putInt(connections).putInt(auths).putInt(workTime).putInt(counter)

    protected fun le16(value: Int) = byteArrayOf(value.toByte(), (value shr 8).toByte())

    protected fun settingsU16(offset: Int) = (settings[offset].toInt() and 0xFF) or ((settings[offset + 1].toInt() and 0xFF) shl 8)

    protected fun settingsI32(offset: Int) = ByteBuffer.wrap(settings, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int

    protected fun putSettingsI32(offset: Int, value: Int) {
        ByteBuffer.wrap(settings, offset, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(value)
    }

    protected fun firmwareTenths(): Int = firmware.takeLast(2).toIntOrNull() ?: 0

    // ---- GATT server side ----

    internal fun services(): List<BluetoothGattService> {
        val own = BluetoothGattService(uuids.service.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        own.addCharacteristic(characteristic(uuids.data.uuid, READ or NOTIFY))
        own.addCharacteristic(characteristic(uuids.info.uuid, READ))
        own.addCharacteristic(characteristic(uuids.password.uuid, WRITE))
        own.addCharacteristic(characteristic(uuids.settings.uuid, READ or WRITE))
        uuids.settingsV2?.let { if (settingsV2 != null) own.addCharacteristic(characteristic(it.uuid, READ or WRITE)) }
        own.addCharacteristic(characteristic(uuids.command.uuid, WRITE))

        val deviceInformation = BluetoothGattService(uuid16(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        deviceInformation.addCharacteristic(characteristic(SensorsCharacteristicsUuidService.SENSOR_FIRMWARE_REVISION.uuid, READ))
        deviceInformation.addCharacteristic(characteristic(SensorsCharacteristicsUuidService.SENSOR_HARDWARE_REVISION.uuid, READ))

        val otaService = BluetoothGattService(SensorsCharacteristicsUuidService.OTA_SERVICE.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        otaService.addCharacteristic(characteristic(SensorsCharacteristicsUuidService.OTA_CHARACTERISTIC.uuid, READ or WRITE or WRITE_NO_RESPONSE))

        val all = mutableListOf(own, deviceInformation, otaService)
        if (hasBatteryLevel) {
            val battery = BluetoothGattService(uuid16(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            battery.addCharacteristic(characteristic(SensorsCharacteristicsUuidService.SENSOR_BATTERY_INFORMATION_SERVICE.uuid, READ))
            all += battery
        }
        return all
    }

    private fun characteristic(uuid: UUID, properties: Int): BluetoothGattCharacteristic {
        val permissions = (if (properties and READ != 0) BluetoothGattCharacteristic.PERMISSION_READ else 0) or
            (if (properties and (WRITE or WRITE_NO_RESPONSE) != 0) BluetoothGattCharacteristic.PERMISSION_WRITE else 0)
        val characteristic = BluetoothGattCharacteristic(uuid, properties, permissions)
        // Android hands the value of the last operation in the characteristic object; it is never null after discovery.
        @Suppress("DEPRECATION")
        characteristic.value = ByteArray(0)
        if (properties and NOTIFY != 0) {
            characteristic.addDescriptor(
                BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE)
            )
        }
        return characteristic
    }

    /** Answers a read request: the value, or null when the characteristic cannot be read. */
    @Synchronized
    internal fun read(uuid: UUID): ByteArray? = when (uuid) {
        uuids.data.uuid -> data()
        uuids.info.uuid -> info()
        uuids.settings.uuid -> settings.copyOf()
        uuids.settingsV2?.uuid -> settingsV2?.copyOf()
        SensorsCharacteristicsUuidService.SENSOR_BATTERY_INFORMATION_SERVICE.uuid -> if (hasBatteryLevel) batteryLevel() else null
        SensorsCharacteristicsUuidService.SENSOR_FIRMWARE_REVISION.uuid -> firmware.toByteArray(Charsets.US_ASCII)
        SensorsCharacteristicsUuidService.SENSOR_HARDWARE_REVISION.uuid -> hardware.toByteArray(Charsets.US_ASCII)
        SensorsCharacteristicsUuidService.OTA_CHARACTERISTIC.uuid -> ota.reply()
        else -> null
    }

    /** Handles a write from the phone on [link]; returns the ATT status (a write without response ignores it). */
    @Synchronized
    internal fun write(link: SimulatedGattLink, uuid: UUID, value: ByteArray): Int = when (uuid) {
        uuids.password.uuid -> {
            if (value.size == 8 && value.contentEquals(settings.copyOfRange(passwordOffset, passwordOffset + 8))) {
                link.authorized = true
                auths++
                GATT_SUCCESS
            } else {
                WRONG_PASSWORD
            }
        }
        uuids.settings.uuid -> writeBlock(link, value, settings.size) {
            // The block carries the password: the one the phone authorised with, or a new one it sets.
            settings = value.copyOf()
            settingsChanged()
        }
        uuids.settingsV2?.uuid -> writeBlock(link, value, settingsV2?.size ?: -1) {
            settingsV2 = value.copyOf()
            settingsChanged()
        }
        uuids.command.uuid -> when {
            !link.authorized -> GATT_WRITE_NOT_PERMITTED
            value.size != 1 -> GATT_INVALID_ATTRIBUTE_LENGTH
            else -> {
                val code = value[0].toInt() and 0xFF
                val status = if (code == COMMAND_RESTART) {
                    restart()
                    GATT_SUCCESS
                } else {
                    command(code)
                }
                if (status == GATT_SUCCESS) receivedCommands += code
                status
            }
        }
        SensorsCharacteristicsUuidService.OTA_CHARACTERISTIC.uuid -> {
            if (ota.write(value)) restart()
            GATT_SUCCESS
        }
        else -> GATT_WRITE_NOT_PERMITTED
    }

    private inline fun writeBlock(link: SimulatedGattLink, value: ByteArray, size: Int, store: () -> Unit): Int = when {
        !link.authorized -> GATT_WRITE_NOT_PERMITTED
        value.size != size -> GATT_INVALID_ATTRIBUTE_LENGTH
        else -> {
            store()
            GATT_SUCCESS
        }
    }

    /**
     * Reboots: the counters move on, every link is lost the way a vanished peer is (supervision timeout), and the
     * sensor is off the air for [restartMillis].
     */
    @Synchronized
    internal fun restart() {
        restarts++
        val now = System.currentTimeMillis()
        workSeconds += (now - poweredOnAt) / 1000
        poweredOnAt = now
        offAirUntil = now + restartMillis
        links.forEach { it.dropLater(GATT_CONN_TIMEOUT) }
    }

    internal val isOnAir: Boolean get() = System.currentTimeMillis() >= offAirUntil

    @Synchronized
    internal fun secondTick(): ByteArray {
        if (isOnAir) tick()
        return data()
    }

    /** Notifies the current DATA at once (after a write changed it). */
    internal fun publish() {
        val now = synchronized(this) { data() }
        links.forEach { it.notify(uuids.data.uuid, now) }
    }

    @Synchronized
    internal fun connected(link: SimulatedGattLink) {
        connections++
        links += link
    }

    /** Advertising interval from SETTINGS_V2[0] in seconds (1 s without it). */
    internal val advertisingIntervalMillis: Long
        @Synchronized get() = (settingsV2?.get(0)?.toInt() ?: 1).coerceIn(1, 10) * 1000L

    internal companion object {
        const val READ = BluetoothGattCharacteristic.PROPERTY_READ
        const val WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE
        const val WRITE_NO_RESPONSE = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        const val NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY

        const val GATT_SUCCESS = BluetoothGatt.GATT_SUCCESS
        const val GATT_READ_NOT_PERMITTED = BluetoothGatt.GATT_READ_NOT_PERMITTED
        const val GATT_WRITE_NOT_PERMITTED = BluetoothGatt.GATT_WRITE_NOT_PERMITTED
        const val GATT_REQUEST_NOT_SUPPORTED = BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED
        const val GATT_INVALID_ATTRIBUTE_LENGTH = BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH
        /** ATT application error the sensor answers a wrong password with. */
        const val WRONG_PASSWORD = 0x80
        /** Link lost because the peer went silent (HCI connection timeout). */
        const val GATT_CONN_TIMEOUT = 0x08

        const val COMMAND_RESTART = 0x01

        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        fun uuid16(value: Int): UUID = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", value))
    }
}
