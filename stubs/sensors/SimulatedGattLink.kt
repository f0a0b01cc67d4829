// Simulated BLE sensor: the air between the app's BluetoothGatt and a simulated sensor. It stands in for the
// Bluetooth stack's GATT client under Robolectric: it takes the callback place of ShadowBluetoothGatt, so every request
// the app makes through the real BluetoothGatt API reaches the sensor, and it hands the sensor's answers (statuses,
// values, notifications, link loss) to the app's own BluetoothGattCallback on the simulator's thread.
package com.gardato.arnavisensorconfigurator.stubs.sensors

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt

/**
 * One connection. ShadowBluetoothGatt answers each request by calling this callback at once on the caller's thread;
 * the link takes the request's bytes there and lets the sensor answer later on the air thread, as a device would.
 */
internal class SimulatedGattLink(
    private val sensor: SimulatedSensor,
    private val gatt: BluetoothGatt,
    private val app: BluetoothGattCallback,
    private val air: ScheduledExecutorService,
) : BluetoothGattCallback() {
    private val shadow: ShadowBluetoothGatt = Shadow.extract(gatt)
    private val services: List<BluetoothGattService> = sensor.services()
    private val subscribed: MutableSet<UUID> = ConcurrentHashMap.newKeySet()
    @Volatile private var dropped = false
    @Volatile private var mtu = 23
    @Volatile var authorized = false
    private val busy = Any()
    private var inFlight = 0
    private var racedWaiting = 0

    val isOpen: Boolean get() = !dropped && !shadow.isClosed

    /** Puts the sensor's GATT table behind the app's BluetoothGatt and connects once the sensor is on the air. */
    fun open() {
        shadow.setGattCallback(this)
        services.forEach { service ->
            shadow.addDiscoverableService(service)
            service.characteristics.filter { it.getDescriptor(SimulatedSensor.CCCD) != null }
                .forEach { shadow.allowCharacteristicNotification(it) }
        }
        connectWhenOnAir()
    }

    private fun connectWhenOnAir() {
        onAir(CONNECT_MILLIS) {
            when {
                shadow.isClosed -> Unit
                !sensor.isOnAir -> connectWhenOnAir()
                else -> {
                    sensor.connected(this)
                    // Calls onConnectionStateChange(GATT_SUCCESS, STATE_CONNECTED) on this link.
                    shadow.notifyConnection(sensor.address)
                }
            }
        }
    }

    private fun later(block: () -> Unit) = onAir(0) { if (isOpen) block() }

    /**
     * Android's BluetoothGatt takes one request at a time: while one awaits its callback, writeCharacteristic returns
     * false (the app retries). ShadowBluetoothGatt refuses writes while its write result is set, so it is set for as
     * long as a request is in flight and cleared just before the callback, as Android clears its busy flag. Reads and
     * descriptor writes cannot be refused through the shadow: they wait their turn. A write that slipped in at the same
     * moment as another request is answered as late as the app's retry would have been. Every answer takes one
     * connection interval (the app asks for high priority: 11.25 to 15 ms), so a request the app sends right after
     * another finds the stack busy.
     */
    private fun request(isWrite: Boolean, answer: () -> (() -> Unit)) {
        var raced = false
        val delay = synchronized(busy) {
            raced = isWrite && inFlight > 0
            inFlight++
            shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
            // Raced writes queue behind each other, one retry interval apart, as the app's retries would.
            CONNECTION_INTERVAL_MILLIS + if (raced) RETRY_MILLIS * ++racedWaiting else 0L
        }
        onAir(delay) {
            var callback: (() -> Unit)? = null
            try {
                if (isOpen) callback = answer()
            } finally {
                synchronized(busy) {
                    if (raced) racedWaiting--
                    if (--inFlight == 0) shadow.setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS)
                }
            }
            callback?.invoke()
        }
    }

    /** Runs [block] on the air thread after [delayMillis]; nothing happens once the sensors are off the air. */
    private fun onAir(delayMillis: Long, block: () -> Unit) {
        try {
            air.schedule({
                try {
                    block()
                } catch (e: Throwable) {
                    Log.e("SimulatedSensors", "${sensor.type}: exception on the air thread", e)
                }
            }, delayMillis, TimeUnit.MILLISECONDS)
        } catch (e: RejectedExecutionException) {
            // Uninstalled: the sensor is out of range.
        }
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
        later { app.onConnectionStateChange(gatt, status, newState) }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        val agreed = mtu.coerceIn(23, sensor.maxMtu)
        later {
            this.mtu = agreed
            app.onMtuChanged(gatt, agreed, BluetoothGatt.GATT_SUCCESS)
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
        later { app.onServicesDiscovered(gatt, status) }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
        request(isWrite = false) {
            val answer = sensor.read(characteristic.uuid)
            if (answer == null) {
                ({ app.onCharacteristicRead(gatt, characteristic, ByteArray(0), BluetoothGatt.GATT_READ_NOT_PERMITTED) })
            } else {
                // Android still stores a read value in the characteristic for callbacks that take it from there.
                @Suppress("DEPRECATION")
                characteristic.value = answer
                ({ app.onCharacteristicRead(gatt, characteristic, answer, BluetoothGatt.GATT_SUCCESS) })
            }
        }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        @Suppress("DEPRECATION")
        val value = characteristic.value?.copyOf() ?: ByteArray(0)
        val withResponse = characteristic.writeType != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        request(isWrite = true) {
            // A write command carries at most MTU - 3 bytes; a write request up to the 512 an attribute holds.
            val answer = when {
                withResponse && value.size > MAX_ATTRIBUTE -> BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH
                withResponse -> sensor.write(this, characteristic.uuid, value)
                else -> {
                    sensor.write(this, characteristic.uuid, value.copyOf(minOf(value.size, mtu - 3)))
                    BluetoothGatt.GATT_SUCCESS
                }
            }
            ({
                app.onCharacteristicWrite(gatt, characteristic, answer)
                sensor.publish()
            })
        }
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        @Suppress("DEPRECATION")
        val value = descriptor.value?.copyOf()
        val characteristic = descriptor.characteristic.uuid
        request(isWrite = false) {
            if (descriptor.uuid == SimulatedSensor.CCCD) {
                if (value != null && value.isNotEmpty() && value[0].toInt() and 0x03 != 0) {
                    subscribed += characteristic
                } else {
                    subscribed -= characteristic
                }
            }
            ({ app.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS) })
        }
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) =
        later { app.onReadRemoteRssi(gatt, sensor.rssi, BluetoothGatt.GATT_SUCCESS) }

    /** Sends a notification when the phone has enabled them for [uuid]; called on the air thread. */
    fun notify(uuid: UUID, value: ByteArray) {
        if (!isOpen || uuid !in subscribed) return
        val characteristic = services.flatMap { it.characteristics }.firstOrNull { it.uuid == uuid } ?: return
        @Suppress("DEPRECATION")
        characteristic.value = value
        app.onCharacteristicChanged(gatt, characteristic, value)
    }

    /** The sensor goes silent: after a supervision timeout the phone reports the link lost with [status]. */
    fun dropLater(status: Int) = onAir(SUPERVISION_TIMEOUT_MILLIS) {
        if (isOpen) {
            dropped = true
            sensor.links -= this
            app.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED)
        }
    }

    private companion object {
        const val CONNECT_MILLIS = 100L
        const val SUPERVISION_TIMEOUT_MILLIS = 300L
        const val MAX_ATTRIBUTE = 512
        const val RETRY_MILLIS = 1000L
        const val CONNECTION_INTERVAL_MILLIS = 12L
    }
}
