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
    private val sensor get() = SimulatedSensors.hls

    private fun waitForToast(text: String) = try { screens.waitUntil("toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text } } catch (e: Throwable) { println("TOASTS " + ShadowToast.shownToastCount() + " " + ShadowToast.getTextOfLatestToast()); println("SETTINGS " + sensor.settingsBytes().toList() + " cmds=" + sensor.commands); throw e }

    private fun open() {
        val address = SimulatedSensors.ADDRESSES.getValue(BleDeviceType.HLS)
        screens.waitForText(address)
        screens.compose.onAllNodesWithText(address)[0].performClick()
        screens.waitForText("ПОДКЛЮЧЕНО")
    }

    /** Opens the settings screen and authorises with the default password. */
    private fun openSettings() {
        open()
        screens.openAuthorised("Настройки")
        waitForToast("Успешная авторизация")
    }

    /** Taps the [index]-th node showing [text] on the scrolling settings form. */
    private fun tap(text: String, index: Int = 0) =
        screens.compose.onAllNodesWithText(text)[index].performScrollTo().performClick()

    @Test
    fun liveLevelShown() {
        open()
        screens.waitForText("${sensor.level}")

        sensor.fuel = 0.25
        screens.waitForText("${sensor.level}")
    }

    @Test
    fun netAddressRs485AndFrequencySavedToSensor() {
        openSettings()

        // The net address is clamped to 0..255 when the field is left.
        screens.replaceText("${sensor.netAddress}", "300")
        screens.waitForText("255")
        tap("По счетчику")
        screens.click("По таймеру")
        tap("433")
        screens.click("868")
        tap("Сохранить")
        screens.confirm()

        screens.waitUntil("settings on the sensor") { sensor.netAddress == 255 }
        assertEquals(1, sensor.rs485Mode)
        assertEquals(1, sensor.freqMode)
        // What was read from the sensor and not edited is written back unchanged.
        assertEquals(1, sensor.protocol)
        assertEquals("00000000", sensor.password)
        waitForToast("Настройки сохранены")
    }

    @Test
    fun calibrationCommandsSent() {
        openSettings()

        sensor.fuel = 0.1
        tap("Установить", 0)
        screens.confirm()
        screens.waitUntil("empty set") { sensor.emptyCounter == sensor.counter }
        waitForToast("Команда \"Установить пустой\" выполнена")

        sensor.fuel = 0.9
        tap("Установить", 1)
        screens.confirm()
        screens.waitUntil("full set") { sensor.fullCounter == sensor.counter }

        tap("Автоматическая калибровка")
        screens.confirm()
        screens.waitUntil("calibrated without fuel") { sensor.lastCommand == 0x10 }
        assertEquals(listOf(0x05, 0x06, 0x10), sensor.commands)
    }
}
