/*
 * Checks that BAS detection modes picked on the settings tab reach the simulated sensor with their
 * default values. Each mode's current-data screen must then send its own command. An out-of-range
 * threshold must be refused. openSettings connects, passes the welcome screen and authorises on
 * "Настройки". enableAndSave then walks the chosen mode's manual and the settings manual, and
 * saves with a confirmation.
 */
package com.gardato.arnavisensorconfigurator.bas

import com.gardato.arnavisensorconfigurator.stubs.sensors.SimulatedSensors
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BasSettingsTest {
    @get:Rule val screens = BasScreens()
    private val sensor get() = SimulatedSensors.bas

    private fun openSettings() {
        screens.open()
        screens.click("Продолжить")
        screens.authorise("Настройки")
        screens.waitForToast("Успешная авторизация")
    }

    /** Picks [mode] instead of the angle mode: its manual, then the settings manual, then the save. */
    private fun enableAndSave(mode: String, manualSteps: Int, fields: Int) {
        // The mode selector shows the current mode, "Угол", so tapping it opens the list of modes.
        screens.click("Угол")
        screens.click(mode)
        // "Включить" on the mode's last step applies the mode with its defaults.
        repeat(manualSteps - 1) { screens.click("Далее") }
        screens.click("Включить")
        // The settings manual counts its steps as "1 / n", and fields is that n. For vibration,
        // fields = 8 gives seven taps on "Далее", which reaches the last step where "Закрыть" is
        // shown.
        screens.waitForText("1 / $fields")
        repeat(fields - 1) { screens.click("Далее") }
        screens.click("Закрыть")
        screens.click("СОХРАНИТЬ")
        screens.click("Да")
    }

    @Test
    fun rotationModeSavedWithItsDefaultsAndCalibratedByRevolutions() {
        openSettings()
        enableAndSave("Вращение перпендикулярно оси", manualSteps = 4, fields = 4)
        // The sensor's thread applies the write, so detectionMode is polled first. The plain
        // asserts below run only once the saved block has arrived.
        screens.waitUntil("rotation mode on the sensor") { sensor.detectionMode == 4 }
        assertEquals(5000, sensor.delayOn)
        assertEquals(6, sensor.upThreshold)
        assertEquals(0, sensor.filtering)

        // A positive rpm on the sensor is what makes the current-data tab report clockwise
        // rotation.
        sensor.rpm = 60.0
        screens.click("Текущие данные")
        screens.waitForText("вращение по часовой стрелке")
        screens.click("сброс оборотов")
        screens.waitUntil("reset revolutions command") { sensor.lastCommand == 0x0C }
    }

    @Test
    fun vibrationModeSavedWithItsDefaultsAndAutoCalibrated() {
        openSettings()
        enableAndSave("Вибрация", manualSteps = 4, fields = 8)
        screens.waitUntil("vibration mode on the sensor") { sensor.detectionMode == 32 }
        assertEquals(1200, sensor.upThreshold)
        assertEquals(800, sensor.downThreshold)
        assertEquals(5800, sensor.rpmMax)
        assertEquals(250, sensor.delayOn)

        sensor.vibration = 1500
        screens.click("Текущие данные")
        screens.waitForText("в работе")
        screens.waitForText("1500")
        screens.click("калибровка")
        screens.waitUntil("auto-calibrate command") { sensor.lastCommand == 0x0F }
    }

    @Test
    fun thresholdOutOfTwoBytesIsRefused() {
        openSettings()
        // The field showing "60" holds the threshold read from the sensor. 40000 exceeds 32767,
        // the largest signed two-byte value, which is the limit the toast names.
        screens.compose.onNode(hasSetTextAction() and hasText("60")).performTextReplacement("40000")
        screens.compose.onNode(hasSetTextAction() and hasText("40000")).performImeAction()
        screens.waitForToast("Допустимые значения: от 0 до 32767")
        // Exactly one editable node showing "60" means the threshold field went back to its old
        // value.
        screens.waitUntil("the field back at 60") { screens.compose.onAllNodes(hasSetTextAction() and hasText("60")).fetchSemanticsNodes().size == 1 }
    }
}
