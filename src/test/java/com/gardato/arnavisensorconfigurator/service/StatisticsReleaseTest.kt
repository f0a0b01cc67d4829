package com.gardato.arnavisensorconfigurator.service

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import com.gardato.arnavisensorconfigurator.sharedModel.BlsSharedViewModel
import com.gardato.arnavisensorconfigurator.stubs.sensors.SimulatedSensors
import com.gardato.arnavisensorconfigurator.stubs.statistics.StatisticsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Release build: what a BLS session, a password change and a fuel table save send to the statistics server. */
@RunWith(RobolectricTestRunner::class)
class StatisticsReleaseTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = StatisticsServer.shared.also { it.queries.clear() }
    private val sensor get() = SimulatedSensors.bls
    private lateinit var viewModel: BlsSharedViewModel

    /**
     * Polls every 20 ms for up to 10 seconds and idles the main looper before each check. On
     * timeout it throws an AssertionError naming what was awaited.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    @Before
    fun connect() {
        val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Location updates are requested before the fix is simulated, so the service is listening
        // when 55.75, 37.62 arrives. These coordinates appear later as the lal value.
        UserLocationService.requestUserLocation(app)
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.75; longitude = 37.62 })
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        BluetoothAdapter.getDefaultAdapter().enable()
        SimulatedSensors.install(app, BleDeviceType.BLS)
        viewModel = BlsSharedViewModel(app)
        viewModel.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sensor.address))
        // Setup returns only once the session's query has reached the server.
        waitUntil("the session's query") { server.queries.isNotEmpty() }
    }

    @After
    fun disconnect() {
        // The connection may be null if connecting never produced one, hence the safe call.
        viewModel.bleDeviceConnection?.disconnect()
        SimulatedSensors.uninstall()
    }

    @Test
    fun aSessionSendsOneQueryWithTheSensorsValues() {
        // Waits two seconds and runs pending main-looper work, so any extra session query would
        // have arrived before single() checks there is exactly one.
        Thread.sleep(2000)
        shadowOf(Looper.getMainLooper()).idle()
        val query = server.queries.single()
        assertEquals("C47F51000001", query["mac"])
        // Latitude and longitude are joined with a comma. The other fields mirror the simulated
        // sensor: battery, firmware 3.8, level, temperature and counter.
        assertEquals("55.75,37.62", query["lal"])
        assertEquals(sensor.batteryVolts, query.getValue("bat").toDouble(), 0.01)
        assertEquals(3.8, query.getValue("fws").toDouble(), 1e-6)
        assertEquals(sensor.level.toString(), query["vo1"])
        assertEquals(sensor.temperature.toDouble(), query.getValue("vo2").toDouble(), 0.0)
        assertEquals(sensor.counter.toString(), query["cnt"])
    }

    @Test
    fun aPasswordChangeSendsTheSensorButNotThePassword() {
        viewModel.auth(sensor.password)
        waitUntil("authorised") { viewModel.sharedUiState.value.isPasswordConfirmed == true }
        viewModel.changePassword("87654321")
        waitUntil("the password change's query") { server.queries.size > 1 }
        // The password-change query carries only ver and mac; the new password is not among the
        // sent values.
        assertEquals(mapOf("ver" to "1", "mac" to "C47F51000001"), server.queries.last())
    }

    @Test
    fun aFuelTableSaveSendsItsRows() {
        // A step of 10 with two added rows gives volumes "0,10". Both rows take the sensor's
        // current level, so lov is that level twice; the comment is sent as com.
        viewModel.setFuelTableStep(10)
        viewModel.addFuelTableRow()
        viewModel.addFuelTableRow()
        viewModel.setFuelTableComment("бак")
        viewModel.saveFuelTableDataToDownloads(app)
        // Waits for the query that contains lov, because other queries such as the session's are
        // also recorded.
        waitUntil("the table's query") { server.queries.any { it["lov"] != null } }
        val level = sensor.level
        assertEquals(mapOf("ver" to "1", "mac" to "C47F51000001", "lov" to "$level,$level", "lol" to "0,10", "com" to "бак"), server.queries.last())
    }
}
