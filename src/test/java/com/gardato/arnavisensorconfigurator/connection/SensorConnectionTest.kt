/*
 * Tests the app's scanner and view models directly, without the UI, against all simulated sensors
 * at once. found() scans until six distinct addresses appear and maps each sensor type to its
 * BluetoothDevice. Each view model, taken from a store the test owns, connects to its device. The
 * test then polls its sharedUiState until the connection state and values match the simulated
 * sensor. The store is cleared before the sensors are uninstalled.
 */
package com.gardato.arnavisensorconfigurator.connection

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState.CONNECTED
import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import com.gardato.arnavisensorconfigurator.service.BleScanner
import com.gardato.arnavisensorconfigurator.sharedModel.BasSharedViewModel
import com.gardato.arnavisensorconfigurator.sharedModel.BgsSharedViewModel
import com.gardato.arnavisensorconfigurator.sharedModel.BlsSharedViewModel
import com.gardato.arnavisensorconfigurator.sharedModel.BrsSharedViewModel
import com.gardato.arnavisensorconfigurator.sharedModel.BtsSharedViewModel
import com.gardato.arnavisensorconfigurator.sharedModel.HlsSharedViewModel
import com.gardato.arnavisensorconfigurator.stubs.sensors.SimulatedSensors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's scanner and GATT client against the simulated sensors, as each sensor's view model drives them. */
@RunWith(RobolectricTestRunner::class)
class SensorConnectionTest {
    /**
     * The application context is the one the shadows set up in sensorsInRange act on.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val viewModels = ViewModelStore()

    @Before
    fun sensorsInRange() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        BluetoothAdapter.getDefaultAdapter().enable()
        // Without a type, install puts every simulated sensor in range; found() relies on this
        // when it waits for six.
        SimulatedSensors.install(app)
    }

    @After
    fun outOfRange() {
        // Clearing first lets the view models drop their connections while the sensors are still
        // installed.
        viewModels.clear()
        SimulatedSensors.uninstall()
    }

    /** Lets the main looper run while the sensors answer in real time. */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        // There is no Compose rule here, so waiting is a hand-made loop. It checks the condition,
        // runs the main looper, fails after 10 seconds and sleeps 20 ms per round.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    private fun found(): Map<BleDeviceType, BluetoothDevice> {
        val scanner = BleScanner(app)
        scanner.startScanning()
        // Distinct addresses are counted, so repeated results from one device cannot reach six on
        // their own.
        waitUntil("all six sensors found") { scanner.bleDevices.value.map { it.address }.toSet().size == 6 }
        scanner.stopScanning()
        // associate keeps the last result per type, which is one device each when every type has
        // one address.
        return scanner.bleDevices.value.associate { it.type to it.scanResult.device }
    }

    /**
     * AndroidViewModelFactory builds view models that take the Application. The provider returns
     * the same instance per class from the store.
     */
    private inline fun <reified T : ViewModel> viewModel(): T =
        ViewModelProvider(viewModels, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[T::class.java]

    @Test
    fun eachSensorConnectsAndShowsWhatItHolds() {
        val devices = found()
        val sensors = SimulatedSensors

        viewModel<BlsSharedViewModel>().run {
            connect(devices.getValue(BleDeviceType.BLS))
            waitUntil("BLS level") {
                sharedUiState.value.let { it.connectionState == CONNECTED && it.fuelValue == sensors.bls.level }
            }
            // A delta of 0.0 demands exact equality with the sensor's temperature.
            assertEquals(sensors.bls.temperature.toDouble(), sharedUiState.value.termValue, 0.0)
        }
        viewModel<HlsSharedViewModel>().run {
            connect(devices.getValue(BleDeviceType.HLS))
            waitUntil("HLS level") {
                sharedUiState.value.let { it.connectionState == CONNECTED && it.fuelValue == sensors.hls.level && it.netAddressValue == sensors.hls.netAddress }
            }
        }
        viewModel<BtsSharedViewModel>().run {
            connect(devices.getValue(BleDeviceType.BTS))
            waitUntil("BTS temperature") {
                sharedUiState.value.let { it.connectionState == CONNECTED && it.termValue == sensors.bts.temperature }
            }
        }
        viewModel<BrsSharedViewModel>().run {
            connect(devices.getValue(BleDeviceType.BRS))
            waitUntil("BRS relay") {
                sharedUiState.value.let { it.connectionState == CONNECTED && it.relayState == sensors.brs.relayState }
            }
        }
        viewModel<BasSharedViewModel>().run {
            connect(devices.getValue(BleDeviceType.BAS))
            waitUntil("BAS angle") {
                sharedUiState.value.let {
                    // The angle is checked against reportedAngle, what the sensor sends, not its
                    // raw angle field.
                    it.connectionState == CONNECTED && it.angleValue == sensors.bas.reportedAngle && it.detectionModeValue == sensors.bas.detectionMode
                }
            }
        }
        viewModel<BgsSharedViewModel>().run {
            connect(devices.getValue(BleDeviceType.BGS))
            waitUntil("BGS coordinates") {
                sharedUiState.value.let {
                    it.connectionState == CONNECTED && it.sensorLatValue == sensors.bgs.latitude.toDouble() && it.sensorLonValue == sensors.bgs.longitude.toDouble()
                }
            }
        }
    }

    @Test
    fun wrongPasswordIsRefusedAndTheRightOneAccepted() {
        val sensor = SimulatedSensors.bas
        viewModel<BasSharedViewModel>().run {
            connect(found().getValue(BleDeviceType.BAS))
            waitUntil("connected") { sharedUiState.value.connectionState == CONNECTED }

            auth("12345678")
            // Polls for an explicit false, the state set once the sensor has refused.
            waitUntil("refusal") { sharedUiState.value.isPasswordConfirmed == false }
            // A refused password leaves auths at zero. The accepted one then raises it to one.
            assertEquals(0, sensor.auths)

            auth(sensor.password)
            waitUntil("acceptance") { sharedUiState.value.isPasswordConfirmed == true }
            assertEquals(1, sensor.auths)
        }
    }
}
