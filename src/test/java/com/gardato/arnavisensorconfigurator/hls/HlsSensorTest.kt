/*
 * UI tests for the HLS sensor screens, driven through the SensorScreens rule against the simulated
 * HLS sensor. Each test opens the device screen, and for settings work opens it authorised. It
 * then acts through clicks, field edits and confirm dialogs, and waits for on-screen text or the
 * latest toast. Only after that wait does it read the simulated sensor's fields, so every
 * assertion follows a visible result of the write.
 */
package com.gardato.arnavisensorconfigurator.hls

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.gardato.arnavisensorconfigurator.bts.SensorScreens
import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import com.gardato.arnavisensorconfigurator.stubs.sensors.SimulatedSensors
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HlsSensorTest {
    @get:Rule val screens = SensorScreens(BleDeviceType.HLS)
    /**
     * A getter, so each use reads SimulatedSensors.hls afresh rather than holding whatever
     * instance existed when the test object was built.
     */
    private val sensor get() = SimulatedSensors.hls

    /**
     * Polls until the most recent toast has exactly this text; an older toast with other text does
     * not satisfy it.
     */
    private fun waitForToast(text: String) =
        screens.waitUntil("toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }

    /** Taps the [index]-th of the settings buttons labelled [text]. */
    private fun tap(text: String, index: Int) =
        screens.compose.onAllNodesWithText(text)[index].performScrollTo().performClick()

    @Test
    fun liveLevelShown() {
        screens.open()
        // The level is shown as the sensor's level number, so waiting for that text proves a live
        // reading reached the screen.
        screens.waitForText("${sensor.level}")

        // Changing the simulated fuel changes the level the sensor reports, and the screen must
        // show the new number without being reopened.
        sensor.fuel = 0.25
        screens.waitForText("${sensor.level}")
    }

    @Test
    fun netAddressRs485AndFrequencySavedToSensor() {
        screens.open()
        screens.openAuthorised("Настройки")

        // The net address is clamped to 0..255 when the field is left.
        screens.replaceText("${sensor.netAddress}", "300")
        screens.waitForText("255")
        // Each pair of clicks moves a setting off its read value to the other option; the asserts
        // below read the chosen options back as rs485Mode 1 and freqMode 1.
        screens.click("По счетчику")
        screens.click("По таймеру")
        screens.click("433")
        screens.click("868")
        screens.click("Сохранить")
        screens.confirm()

        waitForToast("Настройки сохранены")
        assertEquals(255, sensor.netAddress)
        assertEquals(1, sensor.rs485Mode)
        assertEquals(1, sensor.freqMode)
        // What was read from the sensor and not edited is written back unchanged.
        assertEquals(1, sensor.protocol)
        assertEquals("00000000", sensor.password)
    }

    @Test
    fun calibrationCommandsSent() {
        screens.open()
        screens.openAuthorised("Настройки")

        sensor.fuel = 0.1
        // Two buttons share the label "Установить": index 0 sets the empty point and index 1 the
        // full point, as the toasts show.
        tap("Установить", 0)
        screens.confirm()
        waitForToast("Команда \"Установить пустой\" выполнена")
        assertEquals(sensor.counter, sensor.emptyCounter)

        sensor.fuel = 0.9
        tap("Установить", 1)
        screens.confirm()
        waitForToast("Команда \"Установить полный\" выполнена")
        assertEquals(sensor.counter, sensor.fullCounter)

        screens.click("Автоматическая калибровка")
        screens.confirm()
        waitForToast("Команда \"Откалибровать без топлива\" выполнена")
        // The sensor records command codes in the order they arrived, so this checks both which
        // commands the three actions sent and their order.
        assertEquals(listOf(0x05, 0x06, 0x10), sensor.commands)
    }
}
