/*
 * Checks the BLS screens against the simulated fuel-level sensor: live level and status, refused
 * and accepted passwords, clamped counters written by a save, and the three calibration commands.
 * Each test opens the sensor through SensorScreens, then changes fuel on the simulated sensor or
 * taps the settings form. It waits on the sensor's counters, its command log or toasts to see what
 * the app did.
 */
package com.gardato.arnavisensorconfigurator.bls

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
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
class BlsSensorTest {
    @get:Rule val screens = SensorScreens(BleDeviceType.BLS)
    private val sensor get() = SimulatedSensors.bls

    /**
     * showedToast matches any toast shown so far, not only the latest, so a later toast cannot
     * hide the one awaited.
     */
    private fun waitForToast(text: String) = screens.waitUntil(text) { ShadowToast.showedToast(text) }

    /** Taps the [index]th of the controls labelled [text] in the scrolling settings form. */
    private fun tap(text: String, index: Int) = screens.compose.onAllNodesWithText(text)[index].performScrollTo().performClick()

    @Test
    fun liveLevelAndStatusShown() {
        screens.open()
        screens.waitForText("${sensor.level}")

        // A jump of the level shows the stabilisation status until the level holds.
        sensor.fuel = 0.25
        screens.waitForText("СТАБИЛИЗАЦИЯ")
        screens.waitForText("${sensor.level}")
        screens.waitForText("ПОДКЛЮЧЕНО")
    }

    @Test
    fun passwordRefusedThenAccepted() {
        screens.open()
        screens.click("Настройки")
        screens.click("Авторизация")
        // The second attempt taps "Ок" without typing and is accepted, so the dialog's own text is
        // the default password that "12345678" differs from.
        screens.compose.onNode(hasSetTextAction()).performTextReplacement("12345678")
        screens.click("Ок")
        waitForToast("Неверный пароль")

        // Back on the settings tab the prompt is offered again.
        screens.click("Текущие данные")
        screens.click("Настройки")
        screens.click("Авторизация")
        screens.click("Ок")
        waitForToast("Успешная авторизация")
        // Authorisation is what enables the save button.
        screens.compose.onNodeWithText("Сохранить").assertIsEnabled()
    }

    @Test
    fun settingsSavedToSensor() {
        screens.open()
        screens.openAuthorised("Настройки")

        // "Полный" is clamped to 101..1000000 when the field is left, digits beyond the integer range included.
        screens.compose.onNode(hasSetTextAction() and hasText("${sensor.fullCounter}")).performTextReplacement("99999999999")
        screens.compose.onNode(hasSetTextAction() and hasText("99999999999")).performImeAction()
        screens.waitForText("1000000")
        screens.compose.onNode(hasSetTextAction() and hasText("1000000")).performTextReplacement("2000000")
        screens.compose.onNode(hasSetTextAction() and hasText("2000000")).performImeAction()
        screens.waitForText("1000000")
        screens.click("Сохранить")
        screens.confirm()

        // Only the counter was edited. The asserts below check that the values read from the
        // sensor went back out unchanged in the same write.
        screens.waitUntil("counter on the sensor") { sensor.fullCounter == 1000000 }
        // What was read from the sensor and not edited is written back unchanged.
        assertEquals(1, sensor.protocol)
        assertEquals(2000, sensor.emptyCounter)
        assertEquals("00000000", sensor.password)
    }

    @Test
    fun calibrationCommandsSentAndConfirmed() {
        screens.open()
        screens.openAuthorised("Настройки")

        sensor.fuel = 0.1
        tap("Установить", 0)
        screens.confirm()
        // Setting fuel changes the sensor's counter. The empty set must copy that counter, here at
        // 0.1, and the full set does the same later at 0.9.
        screens.waitUntil("empty set") { sensor.emptyCounter == sensor.counter }
        waitForToast("Команда \"Установить пустой\" выполнена")

        sensor.fuel = 0.9
        tap("Установить", 1)
        screens.confirm()
        screens.waitUntil("full set") { sensor.fullCounter == sensor.counter }
        waitForToast("Команда \"Установить полный\" выполнена")

        screens.click("Автоматически")
        screens.confirm()
        waitForToast("Команда \"Откалибровать без топлива\" выполнена")
        // The three command bytes appear in the order of the taps: empty, full, then automatic
        // calibration.
        assertEquals(listOf(0x05, 0x06, 0x10), sensor.commands)
    }
}
