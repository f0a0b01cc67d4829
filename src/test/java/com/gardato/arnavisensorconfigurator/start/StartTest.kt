/*
 * Drives MainActivity end to end under Robolectric. The compose rule attaches to whichever
 * activity ActivityScenario launches. One test grants all permissions, enables Bluetooth and GPS
 * and installs simulated sensors. It then checks that the splash comes first, that each of six
 * sensors is listed once with its advertised data, and that tapping one connects to it. The other
 * test grants nothing and refuses the two permission requests in turn until the permission prompt
 * shows.
 */
package com.gardato.arnavisensorconfigurator.start

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.gardato.arnavisensorconfigurator.MainActivity
import com.gardato.arnavisensorconfigurator.stubs.sensors.SimulatedSensors
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity -> splash -> location permission -> find-devices screen -> a sensor's screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * An empty rule: it sets no content itself and finds the Compose hierarchy of the launched
     * activity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Runs after each test, so simulated sensors from one test don't stay installed for the next.
     */
    @After fun outOfRange() = SimulatedSensors.uninstall()

    /**
     * Counts nodes rather than asserting, so it can serve as a polling condition that is false
     * while the text is absent.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun splashLeadsToTheSensorListAndTheTappedSensorOpens() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        BluetoothAdapter.getDefaultAdapter().enable()
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        SimulatedSensors.install(app)
        // Lets anything posted by the setup run before the activity starts.
        shadowOf(Looper.getMainLooper()).idle()
        ActivityScenario.launch(MainActivity::class.java).use {
            assertTrue("splash first", !shown("Поиск устройств"))
            // Scanning is asynchronous, so this polls until all six addresses, C4:7F:51:00:00:01
            // to 06, are on screen.
            compose.waitUntil(15_000) { (1..6).all { shown("C4:7F:51:00:00:0$it") } }
            // One card a sensor, with what its advertisement says: BLS firmware, BTS temperature, BAS mode, BGS battery.
            (1..6).forEach { compose.onAllNodesWithText("C4:7F:51:00:00:0$it").assertCountEquals(1) }
            listOf("FW 3.8", "23.5 °C", "угол", "80%", "-50dB").forEach { compose.onNodeWithText(it).assertExists() }

            compose.onNodeWithText("C4:7F:51:00:00:03").performClick()
            // The tapped address belongs to the simulated bts sensor; the test waits both for its
            // connection and for the list screen to go.
            compose.waitUntil(15_000) { SimulatedSensors.bts.isConnected && !shown("Поиск устройств") }
            compose.waitUntil(15_000) { shown("ПОДКЛЮЧЕНО") }
        }
    }

    @Test
    fun refusedPermissionsShowThePermissionPrompt() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            var answered: Any? = null
            fun refuseNextRequest() {
                compose.waitUntil(5_000) {
                    var asked = false
                    // The check is by identity, so the second call waits for a new request object
                    // instead of matching the one it already refused.
                    scenario.onActivity { asked = shadowOf(it).lastRequestedPermission.let { r -> r != null && r !== answered } }
                    asked
                }
                scenario.onActivity {
                    val request = shadowOf(it).lastRequestedPermission
                    answered = request
                    // Answers as the system would, with every requested permission denied.
                    it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
                }
            }
            refuseNextRequest() // location, asked by the splash: the app goes on
            refuseNextRequest() // Bluetooth, asked by the find-devices screen
            compose.waitUntil(5_000) { shown("Дать разрешения") }
            compose.onNodeWithText("Для поиска устройств необходимо предоставить разрешения", substring = true).assertExists()
        }
    }
}
