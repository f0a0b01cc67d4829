// Simulated BLE sensors: stand-ins for the real BLS, HLS, BTS, BRS, BAS and BGS devices, in range of the phone that
// Robolectric simulates. install() puts them on the air: they advertise to the app's BLE scans (through
// ShadowBluetoothLeScanner) and accept its GATT connections (through ShadowBluetoothDevice/ShadowBluetoothGatt), so
// the app's own BleScanner and BleDeviceConnection talk to them unchanged.
package com.gardato.arnavisensorconfigurator.stubs.sensors

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.util.ReflectionHelpers

/**
 * The sensors on the air. Usage: `SimulatedSensors.install(context)` (all six, or the types given) before the app
 * scans; `SimulatedSensors.bls` ... `.bgs` (or `get(type)`) to read and change what a sensor holds;
 * `SimulatedSensors.uninstall()` when done (a later install, or a new test's application, also ends the old ones).
 * The phone's Bluetooth must be on (`BluetoothAdapter.enable()`) for scans to hear them, as on a device.
 */
object SimulatedSensors {
    /** Fixed addresses, one per sensor type. */
    val ADDRESSES: Map<BleDeviceType, String> = mapOf(
        BleDeviceType.BLS to "C4:7F:51:00:00:01",
        BleDeviceType.HLS to "C4:7F:51:00:00:02",
        BleDeviceType.BTS to "C4:7F:51:00:00:03",
        BleDeviceType.BRS to "C4:7F:51:00:00:04",
        BleDeviceType.BAS to "C4:7F:51:00:00:05",
        BleDeviceType.BGS to "C4:7F:51:00:00:06",
    )

    /** Bluetooth SIG company id reserved for tests, put before each sensor's manufacturer data. */
    private const val COMPANY_ID = 0xFFFF

    @Volatile private var air: ScheduledExecutorService? = null
    @Volatile private var sensors: List<SimulatedSensor> = emptyList()

    val all: List<SimulatedSensor> get() = sensors

    operator fun get(type: BleDeviceType): SimulatedSensor =
        sensors.firstOrNull { it.type == type } ?: error("no simulated $type installed")

    val bls: SimulatedBlsSensor get() = get(BleDeviceType.BLS) as SimulatedBlsSensor
    val hls: SimulatedHlsSensor get() = get(BleDeviceType.HLS) as SimulatedHlsSensor
    val bts: SimulatedBtsSensor get() = get(BleDeviceType.BTS) as SimulatedBtsSensor
    val brs: SimulatedBrsSensor get() = get(BleDeviceType.BRS) as SimulatedBrsSensor
    val bas: SimulatedBasSensor get() = get(BleDeviceType.BAS) as SimulatedBasSensor
    val bgs: SimulatedBgsSensor get() = get(BleDeviceType.BGS) as SimulatedBgsSensor

    /** Puts fresh sensors of [types] on the air (factory state, password "00000000") and returns them. */
    @JvmStatic
    fun install(context: Context, vararg types: BleDeviceType = BleDeviceType.entries.toTypedArray()): List<SimulatedSensor> {
        uninstall()
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val application = RuntimeEnvironment.getApplication()
        val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "simulated-sensors").apply { isDaemon = true }
        }
        val installed = types.distinct().mapIndexed { index, type ->
            val address = ADDRESSES.getValue(type)
            val sensor = when (type) {
                BleDeviceType.BLS -> SimulatedBlsSensor(address)
                BleDeviceType.HLS -> SimulatedHlsSensor(address)
                BleDeviceType.BTS -> SimulatedBtsSensor(address)
                BleDeviceType.BRS -> SimulatedBrsSensor(address)
                BleDeviceType.BAS -> SimulatedBasSensor(address)
                BleDeviceType.BGS -> SimulatedBgsSensor(address)
            }
            // Different distances, so the app's list has a fixed order by signal.
            sensor.rssi = -50 - 5 * index
            // The adapter hands out one BluetoothDevice per address, so a device found by a scan and one built
            // from a QR code's MAC lead to the same sensor.
            val device = adapter.getRemoteDevice(address)
            val shadowDevice: ShadowBluetoothDevice = Shadow.extract(device)
            shadowDevice.setName(sensor.name)
            shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE)
            shadowDevice.setGattConnectionInterceptor { gatt ->
                // Runs inside connectGatt, after the shadow stored the app's callback. Once uninstalled the sensor
                // is out of range and the attempt goes unanswered.
                if (!executor.isShutdown) {
                    val shadowGatt: ShadowBluetoothGatt = Shadow.extract(gatt)
                    SimulatedGattLink(sensor, gatt, shadowGatt.gattCallback, executor).open()
                }
            }
            sensor
        }
        sensors = installed
        air = executor
        val main = Handler(Looper.getMainLooper())
        val lastAdvertised = HashMap<SimulatedSensor, Long>()
        executor.every(1000) {
            // Read without getApplication(), which would start the next test's application from this thread.
            if (ReflectionHelpers.getStaticField<Any?>(RuntimeEnvironment::class.java, "application") !== application) {
                // The test (or start) these sensors belong to has ended.
                executor.shutdownNow()
            } else {
                secondTick(installed)
            }
        }
        executor.every(ADVERTISING_TICK_MILLIS) {
            val now = System.currentTimeMillis()
            // Like most single-link peripherals, a connected sensor stops advertising.
            val due = installed.filter { it.isOnAir && !it.isConnected && now - (lastAdvertised[it] ?: 0L) >= it.advertisingIntervalMillis }
            due.forEach { lastAdvertised[it] = now }
            val packets = due.map { it to advertisement(it) }
            if (packets.isNotEmpty()) main.post { if (!executor.isShutdown) deliver(adapter, packets) }
        }
        return installed
    }

    /** Takes the sensors off the air; connected apps are left as a vanished device leaves them. */
    @JvmStatic
    fun uninstall() {
        air?.shutdownNow()
        air = null
        sensors = emptyList()
    }

    /** A periodic task that an exception does not stop (scheduleAtFixedRate would). */
    private fun ScheduledExecutorService.every(millis: Long, task: () -> Unit) {
        scheduleAtFixedRate({
            try {
                task()
            } catch (e: Throwable) {
                Log.e("SimulatedSensors", "exception on the air thread", e)
            }
        }, 0, millis, TimeUnit.MILLISECONDS)
    }

    private fun secondTick(installed: List<SimulatedSensor>) {
        installed.forEach { sensor ->
            sensor.links.removeIf { !it.isOpen }
            val data = sensor.secondTick()
            sensor.links.forEach { it.notify(sensor.uuids.data.uuid, data) }
        }
    }

    /**
     * Legacy advertising as Android hands it on: advertising data (flags, manufacturer data) followed by the scan
     * response (128-bit service UUID, name).
     */
    private fun advertisement(sensor: SimulatedSensor): Pair<ByteArray, Int> {
        var packet = byteArrayOf(2, 0x01, 0x06)
        sensor.manufacturerData()?.let { data ->
            packet += byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), COMPANY_ID.toByte(), (COMPANY_ID shr 8).toByte()) + data
        }
        val uuid = sensor.uuids.service.uuid
        val uuidBytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        packet += byteArrayOf(17, 0x07) + uuidBytes
        val name = sensor.name.toByteArray(Charsets.US_ASCII)
        packet += byteArrayOf((name.size + 1).toByte(), 0x09) + name
        return packet to sensor.rssi
    }

    /** On the main thread, as Android calls ScanCallback: each packet goes to every scan whose filters it passes. */
    private fun deliver(adapter: BluetoothAdapter, packets: List<Pair<SimulatedSensor, Pair<ByteArray, Int>>>) {
        // Null while Bluetooth is off: then nothing is heard.
        val scanner = adapter.bluetoothLeScanner ?: return
        val scans = Shadow.extract<ShadowBluetoothLeScanner>(scanner).activeScans.toList()
        packets.forEach { (sensor, packet) ->
            val device = adapter.getRemoteDevice(sensor.address)
            val result = ScanResult(device, ScanRecord.parseFromBytes(packet.first), packet.second, SystemClock.elapsedRealtimeNanos())
            scans.forEach { scan ->
                val callback: ScanCallback = scan.scanCallback() ?: return@forEach
                if (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) }) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                }
            }
        }
    }

    private const val ADVERTISING_TICK_MILLIS = 250L
}
