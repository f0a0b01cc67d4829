/*
 * Keeps one BLE GATT connection to a single device and publishes its state, discovered services
 * and received characteristic values as StateFlows. connect() starts a fixed chain of callbacks: a
 * successful link requests a 512-byte MTU, onMtuChanged then starts service discovery, and
 * onServicesDiscovered fills services and only then sets isConnected. Every read, write and
 * subscribe looks up its characteristic by UUID in services, so these calls do nothing before
 * discovery finishes. Most of them retry in a background coroutine every second until the stack
 * accepts them, while the synchronous write polls isCharacteristicWrote, which
 * onCharacteristicWrite sets. Read and notification values collect in characteristicData, and a
 * failed connection closes and reconnects after a second for as long as the gatt field is set.
 */
package com.gardato.arnavisensorconfigurator.service

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log

import com.gardato.arnavisensorconfigurator.data.BleDeviceCharacteristicWriteStatus

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow

class BleDeviceConnection(
    private val context: Context,
    private val bluetoothDevice: BluetoothDevice,
) {
    /**
     * Set only by connect() and cleared by disconnect(). Every retry loop below checks it for
     * null, so clearing it ends those loops.
     */
    var gatt: BluetoothGatt? = null
        private set

    /**
     * Turns true only in onServicesDiscovered, not when the link comes up, so a true value means
     * services can already be looked up.
     */
    val isConnected: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * True from the moment the link connects until services are discovered or the connection
     * drops.
     */
    val isRequestServices: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isConnectionError: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * Reset to false by syncWriteSingleCharacteristic before each write and set from the status in
     * onCharacteristicWrite, which ends that method's wait.
     */
    val isCharacteristicWrote: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val services: MutableStateFlow<List<BluetoothGattService>> = MutableStateFlow(listOf())
    /**
     * Stays 0 until a readRemoteRssi() call gets a successful onReadRemoteRssi. A failed read
     * keeps the last value.
     */
    var bluetoothDeviceRssi: MutableStateFlow<Int> = MutableStateFlow(0)
    val characteristicWriteStatus: MutableStateFlow<BleDeviceCharacteristicWriteStatus> = MutableStateFlow(
        BleDeviceCharacteristicWriteStatus()
    )
    /**
     * Latest value per characteristic UUID, from reads and from notifications alike, so each
     * overwrites the other for the same UUID.
     */
    val characteristicData: MutableStateFlow<Map<UUID, ByteArray>> = MutableStateFlow(mapOf())
    
    // MTU support
    val currentMtu: MutableStateFlow<Int> = MutableStateFlow(23) // Default MTU
    /**
     * While true, every asynchronous retry loop below exits before its first try, so those
     * requests are dropped. A successful MTU change sets it back to false.
     */
    val singleReadWrite: MutableStateFlow<Boolean> = MutableStateFlow(false)
    
    /**
     * Get the current MTU value
     */
    val mtu: Int get() = currentMtu.value
    
    /**
     * Get the current Bluetooth device
     */
    val currentDevice: BluetoothDevice get() = bluetoothDevice
    
    /**
     * Enable or disable synchronous reads and writes
     */
    fun setSingleReadWrite(value: Boolean) {
        // Has no effect on readCharacteristicBlocking, readSingleCharacteristic or the single and
        // sync writes, which do not check this flag.
        singleReadWrite.value = value
    }
    
    /**
     * Clear the characteristic write status
     */
    fun clearCharacteristicWriteStatus() {
        characteristicWriteStatus.value = BleDeviceCharacteristicWriteStatus()
    }
    
    /**
     * Read the RSSI of the remote device
     */
    fun readRemoteRssi() {
        // Does nothing without a gatt. The result arrives later in onReadRemoteRssi and updates
        // bluetoothDeviceRssi.
        gatt?.readRemoteRssi()
    }
    
    /**
     * Receives every GATT event for the connection opened by connect() and turns it into updates
     * of the flows above.
     */
    private val callback = object : BluetoothGattCallback() {
        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Kept only on success. A failed request leaves the last known value, 23 on a
                // first connection, because nothing resets it on disconnect.
                currentMtu.value = mtu
                singleReadWrite.value = false
            }
            // Service discovery starts once the MTU request completes, whether or not it
            // succeeded, so isConnected can still turn true.
            gatt?.discoverServices()
        }
        
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (AppInfoService.isDebug) {
                        Log.d(AppInfoService.applicationId,  "connected, "+"discovering services")
                    }
                    isRequestServices.value = true
                    // Service discovery is deferred to onMtuChanged, so the MTU is settled before
                    // services and isConnected are published.
                    gatt.requestMtu(512)
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                    return
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    for (gattService: BluetoothGattService in gatt.services) {
                        for (characteristic in gattService.characteristics) {
                            if((characteristic?.properties ?: 0) == BluetoothGattCharacteristic.PERMISSION_WRITE) {
                                gatt.setCharacteristicNotification(characteristic, false)
                            }
                        }
                    }
                }
            } else {
                if (AppInfoService.isDebug) {
                    Log.e(AppInfoService.applicationId, "connection failed with status $status, retrying...")
                }
                
                // Send event to AppMetrica
                val errorParams = mutableMapOf<String, Any>(
                    "device_address" to bluetoothDevice.address,
                    "status" to status
                )
                
                if (!AppInfoService.isDebug) {
                    UtilsService.sendEventToAppMetrica("connection_failed", errorParams)
                }
                
                // Drops stored values, so observers do not keep data from the failed session.
                characteristicData.value = mapOf()
                // A reconnect happens only while the field still holds a gatt. After disconnect()
                // has cleared it, a failure does not bring the link back. A reconnect that fails
                // again comes back here, so retries repeat every second.
                this@BleDeviceConnection.gatt?.let {
                    gatt.close()
                    CoroutineScope(Dispatchers.IO).launch {
                        delay(1000)
                        connect()
                    }
                }
            }
            // Reached on disconnect and on failure but not on connect, because that branch returns
            // early.
            isConnected.value = false
            isRequestServices.value = false
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                // Failed discovery leaves services empty and isConnected false, so every UUID
                // lookup returns nothing until a new connection succeeds.
                services.value = gatt.services
                isConnected.value = true
                isRequestServices.value = false
            }
        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            if (AppInfoService.isDebug) {
                Log.v(
                    AppInfoService.applicationId,
                    "Descriptor ${descriptor.uuid} of characteristic ${descriptor.characteristic.uuid}: write (status=$status)"
                )
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            // Notifications with a null characteristic or value are ignored. The rest go into the
            // same map as read results.
            val data = characteristic?.value
            if (data != null && characteristic != null) {
                if (AppInfoService.isDebug) {
                    Log.d(
                        AppInfoService.applicationId, "received changed data ${data.contentToString()}"
                    )
                }
                addCharacteristicData(characteristic.uuid, data)
            }
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            Log.d(AppInfoService.applicationId, "[BLE] onCharacteristicRead called: uuid=${characteristic.uuid}, status=$status")
            // Failed reads and null values leave the stored entry for that UUID unchanged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val data: ByteArray? = characteristic.value
                if (data != null) {
                    if (AppInfoService.isDebug) {
                        Log.d(
                            AppInfoService.applicationId, "received data ${data.contentToString()}"
                        )
                    }
                    addCharacteristicData(characteristic.uuid, data)
                }
            }
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                bluetoothDeviceRssi.value = rssi
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            if (AppInfoService.isDebug) {
                Log.v(AppInfoService.applicationId, "Characteristic write status: $status")
            }
            // A failed status also leaves this false, so a waiting syncWriteSingleCharacteristic
            // is not released early and runs until its timeout.
            isCharacteristicWrote.value = status == BluetoothGatt.GATT_SUCCESS
            // Add a new status notifier
            characteristicWriteStatus.value = BleDeviceCharacteristicWriteStatus(
                characteristic.uuid,
                status == BluetoothGatt.GATT_SUCCESS
            )
        }
    }

    /**
     * Like the other lookups here, this takes the first characteristic with the UUID across all
     * services in discovery order, and returns quietly when none matches.
     */
    fun subscribeCharacteristic(uuid: UUID) {
        val characteristic =
            services.value.flatMap { it.characteristics }.firstOrNull { it.uuid == uuid }
                ?: return
        gatt?.setCharacteristicNotification(characteristic, true)
        // Client Characteristic Configuration descriptor
        val descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        // setCharacteristicNotification only changes local routing. The device starts sending only
        // after the descriptor write below is accepted, and its result is only logged in
        // onDescriptorWrite.
        CoroutineScope(Dispatchers.IO).launch {
            while (gatt != null && isConnected.value && !singleReadWrite.value) {
                if (gatt?.writeDescriptor(descriptor) == true) {
                    break
                }
                delay(1000)
            }
        }
    }
    
    fun unsubscribeCharacteristic(uuid: UUID) {
        val characteristic =
            services.value.flatMap { it.characteristics }.firstOrNull { it.uuid == uuid }
                ?: return
        gatt?.setCharacteristicNotification(characteristic, false)
        // Client Characteristic Configuration descriptor
        val descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
        descriptor.value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        CoroutineScope(Dispatchers.IO).launch {
            while (gatt != null && isConnected.value && !singleReadWrite.value) {
                if (gatt?.writeDescriptor(descriptor) == true) {
                    break
                }
                delay(1000)
            }
        }
    }
    
    /**
     * Returns false before services are discovered and after disconnect(), since both leave the
     * list empty.
     */
    fun isCharacteristicExist(uuid: UUID): Boolean {
        return services.value
            .flatMap { it.characteristics }
            .any { it.uuid == uuid }
    }
    
    /**
     * Fire-and-forget: the value arrives later through onCharacteristicRead in characteristicData,
     * and a request rejected while busy is retried every second.
     */
    fun readCharacteristic(uuid: UUID) {
        val characteristic = services.value.flatMap { it.characteristics }.firstOrNull { it.uuid == uuid } ?: return
        CoroutineScope(Dispatchers.IO).launch {
            while (gatt != null && isConnected.value && !singleReadWrite.value) {
                if (gatt?.readCharacteristic(characteristic) == true) {
                    break
                }
                delay(1000)
            }
        }
    }

    /**
     * Retries the read until the stack accepts it, so a following read waits for this one.
     */
    suspend fun readCharacteristicBlocking(uuid: UUID) {
        // Returns once the stack accepts the request, not once the value arrives. A null result
        // ends the loop at once, and a false result retries every 100 ms.
        while (gatt != null && isConnected.value) {
            if (readSingleCharacteristic(uuid) != false) {
                break
            }
            delay(100)
        }
    }

    /**
     * Returns the count of bytes whose writes were confirmed and stops at the first failed chunk.
     * For example, with packetLen 4, if the second chunk fails it returns 4. Each chunk blocks the
     * calling thread while syncWriteSingleCharacteristic waits.
     */
    @Throws(InterruptedException::class)
    fun writeCharacteristic(uuid: UUID, data: ByteArray, length: Int, packetLen: Int): Int {
        // Splits the first min(length, data.size) bytes into packetLen-sized chunks; packetLen
        // must be above zero. Example: length 10, data.size 12, packetLen 4 gives times 2, so
        // bytes 0..7 go out as two confirmed writes and bytes 8..9 as a third.
        val times = length.coerceAtMost(data.size) / packetLen
        var sentLength = 0
        for (i in 0 until times) {
            val subarray = ByteArray(packetLen)
            System.arraycopy(data, i*packetLen, subarray, 0, subarray.size)
            if (syncWriteSingleCharacteristic(uuid, subarray)) {
                sentLength += subarray.size
            }
            else {
                return sentLength
            }
            if (i == times-1 && data.size%packetLen == 0) {
                break
            }
        }
        // This uses the same bound as times, so the tail starts right after the last full chunk.
        // With the example above, 10 % 4 gives 2 bytes from offset 8.
        val remainingCount = length.coerceAtMost(data.size) % packetLen
        if (remainingCount != 0) {
            val subarray = ByteArray(remainingCount)
            System.arraycopy(data, times*packetLen, subarray, 0, subarray.size)
            // The tail chunk is awaited for onCharacteristicWrite like the full chunks, so the
            // next write does not find the stack busy.
            if (syncWriteSingleCharacteristic(uuid, subarray)) {
                sentLength += subarray.size
            }
            else {
                return sentLength
            }
        }
        return sentLength
    }

    fun readSingleCharacteristic(uuid: UUID): Boolean? {
        // Null when there is nothing to read from (the device has no such characteristic, or the
        // connection is gone), so the callers' retry loops stop; false means only "busy, retry".
        val characteristic =
            services.value.flatMap { it.characteristics }.firstOrNull { it.uuid == uuid } ?: return null
        if (gatt == null || !isConnected.value) return null
        return gatt?.readCharacteristic(characteristic) == true
    }

    /**
     * Confirmed writes report their outcome only through characteristicWriteStatus and
     * isCharacteristicWrote, since this returns before the write is sent.
     */
    fun writeCharacteristic(uuid: UUID, data: ByteArray) {
        val characteristic =
            services.value.flatMap { it.characteristics }.firstOrNull { it.uuid == uuid } ?: return

        // The value and write type are set on the shared characteristic object, so the default
        // type is set again here in place of one left by an earlier no-response write.
        characteristic.value = data
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        CoroutineScope(Dispatchers.IO).launch {
            while (gatt != null && isConnected.value && !singleReadWrite.value) {
                // A read of the same characteristic between two tries replaces its value.
                characteristic.value = data
                if (gatt?.writeCharacteristic(characteristic) == true) {
                    break
                }
                delay(1000)
            }
        }
    }
    
    /**
     * The stack still calls onCharacteristicWrite for these writes, so characteristicWriteStatus
     * updates as it does for confirmed writes.
     */
    fun writeCharacteristicWithoutResponse(uuid: UUID, data: ByteArray) {
        val characteristic =
            services.value.flatMap { it.characteristics }.firstOrNull { it.uuid == uuid } ?: return

        characteristic.value = data
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        CoroutineScope(Dispatchers.IO).launch {
            while (gatt != null && isConnected.value && !singleReadWrite.value) {
                // A read of the same characteristic between two tries replaces its value.
                characteristic.value = data
                if (gatt?.writeCharacteristic(characteristic) == true) {
                    break
                }
                delay(1000)
            }
        }
    }

    /**
     * Makes one attempt with no retry and no wait. True means only that the stack queued the
     * write.
     */
    fun writeSingleCharacteristic(uuid: UUID, data: ByteArray): Boolean {
        val characteristic =
            services.value.flatMap { it.characteristics }.firstOrNull { it.uuid == uuid } ?: return false

        characteristic.value = data
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        return gatt != null && isConnected.value && (gatt?.writeCharacteristic(characteristic) == true)
    }

    /**
     * Blocks the calling thread through runBlocking until onCharacteristicWrite reports success,
     * for at most 2000 one-millisecond delays. Returns false if the write is rejected, times out,
     * fails or the link drops.
     */
    @Throws(InterruptedException::class)
    fun syncWriteSingleCharacteristic(uuid: UUID, data: ByteArray): Boolean {
        val characteristic =
            services.value.flatMap { it.characteristics }.firstOrNull { it.uuid == uuid } ?: return false

        // Cleared before the write starts, so a confirmation left from an earlier write cannot end
        // this wait.
        isCharacteristicWrote.value = false
        characteristic.value = data
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        val writeResult = gatt != null && (gatt?.writeCharacteristic(characteristic) == true)
        if (writeResult) {
            val stopCount = 2000
            var curCount = 0
            // Poll in 1 ms steps until onCharacteristicWrite confirms the write
            runBlocking {
                // The loop also exits as soon as disconnect() clears gatt or the connection drops.
                // The flag check below then returns false.
                while (curCount < stopCount && gatt != null && isConnected.value && !isCharacteristicWrote.value) {
                    delay(1)
                    curCount++
                }
            }
            if (!isCharacteristicWrote.value)
                return false
        }
        return writeResult
    }
    
    /**
     * Writes with the default confirmed type and retries every second, like writeCharacteristic.
     */
    fun writeCharacteristicWithCallback(uuid: UUID, data: ByteArray, callback: () -> Unit) {
        val characteristic =
            services.value.flatMap { it.characteristics }.firstOrNull { it.uuid == uuid } ?: return

        characteristic.value = data
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        CoroutineScope(Dispatchers.IO).launch {
            while (gatt != null && isConnected.value && !singleReadWrite.value) {
                // A read of the same characteristic between two tries replaces its value.
                characteristic.value = data
                if (gatt?.writeCharacteristic(characteristic) == true) {
                    break
                }
                delay(1000)
            }
            // Runs on an IO thread once the loop ends, whether the write was accepted or the loop
            // quit because the link dropped or singleReadWrite was set, so it does not signal
            // success.
            callback()
        }
    }

    /**
     * Clearing gatt also ends all pending retry loops and stops the automatic reconnect.
     * characteristicData and isRequestServices are left as they are.
     */
    fun disconnect() {
        gatt?.close()
        gatt = null
        // close() reports no state change, so the connection state is cleared here.
        isConnected.value = false
        services.value = listOf()
    }

    /**
     * Uses direct connection (autoConnect false) over LE. All results come only through callback.
     */
    fun connect() {
        gatt = bluetoothDevice.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
    }
    
    fun removeCharacteristicData(uuid: UUID) {
        // Writes the flow only when the key was present, so removing an absent UUID emits nothing.
        val currentData = characteristicData.value.toMutableMap()
        if (currentData.remove(uuid) != null) {
            characteristicData.value = currentData
        }
    }

    /**
     * Builds a new map and assigns it rather than changing the held map in place, because the
     * StateFlow emits only when its value is assigned.
     */
    private fun addCharacteristicData(uuid: UUID, data: ByteArray) {
        val newData = characteristicData.value.toMutableMap().also {
            it[uuid] = data
        }
        characteristicData.value = newData
    }
}
