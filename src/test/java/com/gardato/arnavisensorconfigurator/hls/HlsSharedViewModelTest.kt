/*
 * Tests HlsSharedViewModel on its own, built on the application context with no screen attached.
 * Three areas are covered: the percent calculation from the min and max levels, the file name used
 * when sharing the fuel table, and a connected session in which a password change must carry into
 * later settings saves. The connected test drives the view model against the simulated HLS sensor.
 * Its waitUntil helper runs main-looper work between polls, because the view model's results
 * arrive there.
 */
package com.gardato.arnavisensorconfigurator.hls

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.gardato.arnavisensorconfigurator.bts.forgetFileProviderRoots
import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import com.gardato.arnavisensorconfigurator.sharedModel.HlsSharedViewModel
import com.gardato.arnavisensorconfigurator.stubs.sensors.SimulatedSensors
import kotlinx.coroutines.flow.update
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HlsSharedViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val viewModel = HlsSharedViewModel(app)

    /**
     * Removes the simulated sensors after each test, so a test that installed them does not leak a
     * connection into the next.
     */
    @After
    fun outOfRange() = SimulatedSensors.uninstall()

    /**
     * Polls every 10 ms for up to 10 seconds and idles the main looper before each check, so work
     * posted there can run. On timeout it throws an AssertionError that names what was awaited.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    @Test
    fun fuelPercentCountsFromTheMinLevel() {
        // Percent counts from the min level across the span to the max. For example, with min 1000
        // and max 3000, level 2000 is (2000−1000)/(3000−1000) = 50%.
        viewModel._sharedUiState.update { it.copy(minLevelValue = 1000, maxLevelValue = 3000) }
        assertEquals(0, viewModel.calcFuelPercent(1000))
        assertEquals(50, viewModel.calcFuelPercent(2000))
        assertEquals(100, viewModel.calcFuelPercent(3000))
    }

    @Test
    fun sharedTableFileNameTakesASlashedComment() {
        forgetFileProviderRoots()
        viewModel.setFuelTableComment("бак 1/2")
        // The chooser is started from an activity in the app; here it is dropped.
        viewModel.shareFuelTableData(object : ContextWrapper(app) { override fun startActivity(intent: Intent) {} })
        // The slash in the comment becomes a hyphen in the file name, so "бак 1/2" cannot be read
        // as a path separator.
        assertTrue(File(app.cacheDir, "000000000000_бак 1-2.txt").exists())
    }

    @Test
    fun changedPasswordIsUsedByLaterSaves() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        BluetoothAdapter.getDefaultAdapter().enable()
        SimulatedSensors.install(app, BleDeviceType.HLS)
        val sensor = SimulatedSensors.hls
        viewModel.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sensor.address))
        waitUntil("settings read") { viewModel.sharedUiState.value.isSettingsReceived == true }
        viewModel.readSettingsV1()
        viewModel.auth("00000000")
        waitUntil("authorised") { viewModel.sharedUiState.value.isPasswordConfirmed == true }

        // As the service screen does, each successful settings write confirms the password last entered.
        viewModel.changePassword("12345678")
        // Waits for both the sensor's new password and a fresh settings read, so the next save
        // starts from settings read after the change.
        waitUntil("password changed") { sensor.password == "12345678" && viewModel.sharedUiState.value.isSettingsReceived == true }
        viewModel.confirmLastPassword()
        viewModel.onLevelFilterValueChanged(5)
        viewModel.saveSettings()
        // Each save waits for the sensor's new filter value and for settings to be read again
        // before the next edit.
        waitUntil("first save") { sensor.levelFilter == 5 && viewModel.sharedUiState.value.isSettingsReceived == true }
        viewModel.confirmLastPassword()
        viewModel.onLevelFilterValueChanged(7)
        viewModel.saveSettings()
        waitUntil("second save") { sensor.levelFilter == 7 }
        // Saves write back the password along with the settings. If a later save still used the
        // old password, the sensor's password would no longer be "12345678".
        assertEquals("12345678", sensor.password)
    }
}
