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

    @Test
    fun rotationWizardSetsTheModeWithItsDefaultsSavedAndCalibratedByRevolutions() {
        openSettings()
        screens.click("Угол")
        screens.click("Вращение перпендикулярно оси")
        // The mode's manual: three steps on, then "Включить" applies the mode with its defaults.
        repeat(3) { screens.click("Далее") }
        screens.click("Включить")
        screens.waitForText("[Вращение перпендикулярно оси]".trim('[', ']'))
        // The settings manual that follows walks through the fields the mode uses.
        screens.waitForText("1 / 4")
        repeat(3) { screens.click("Далее") }
        screens.click("Закрыть")

        screens.click("СОХРАНИТЬ")
        screens.click("Да")
        screens.waitUntil("rotation mode on the sensor") { sensor.detectionMode == 4 }
        assertEquals(5000, sensor.delayOn)
        assertEquals(6, sensor.upThreshold)
        assertEquals(0, sensor.filtering)

        sensor.rpm = 60.0
        screens.click("Текущие данные")
        screens.waitForText("вращение по часовой стрелке")
        screens.click("сброс оборотов")
        screens.waitUntil("reset revolutions command") { sensor.lastCommand == 0x0C }
    }

    @Test
    fun thresholdOutOfTwoBytesIsRefused() {
        openSettings()
        val field = screens.compose.onNode(hasSetTextAction() and hasText("60"))
        field.performTextReplacement("40000")
        field.performImeAction()
        screens.waitForToast("Допустимые значения: от 0 до 32767")
        screens.waitUntil("the field back at 60") { screens.compose.onAllNodes(hasSetTextAction() and hasText("60")).fetchSemanticsNodes().size == 1 }
    }
}
