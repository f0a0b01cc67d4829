/*
 * Drives the app's BAS screens against the simulated BAS sensor, with BasScreens starting
 * MainActivity with that sensor in range for each test. Every test first opens the sensor from the
 * found-devices list. It then taps labels and waits for texts or toasts, while reading or setting
 * the sensor's own fields to check what reached it or to change what it reports. The tests expect
 * the sensor to start at 12° in angle mode.
 */
package com.gardato.arnavisensorconfigurator.bas

import com.gardato.arnavisensorconfigurator.service.LocalStorageService
import com.gardato.arnavisensorconfigurator.stubs.sensors.SimulatedSensors
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BasSensorTest {
    @get:Rule val screens = BasScreens()
    /**
     * A getter, so SimulatedSensors.bas is read at each use rather than once when the test class
     * is built.
     */
    private val sensor get() = SimulatedSensors.bas

    @Test
    fun angleModeValuesShownAndCalibrateZeroesTheAngle() {
        screens.open()
        // "Продолжить" passes the welcome screen shown after connecting;
        // welcomeDontShowAgainIsKept shows it can be turned off.
        screens.click("Продолжить")
        screens.waitForText("12°")
        screens.waitForText("угол")
        // Percent from the battery level characteristic, volts from INFO.
        screens.waitForText("${sensor.batteryPercent}%")
        screens.waitForText(String.format(Locale.US, "%.2f V", sensor.batteryVolts))

        // Calibration needs the password, given on the service screen.
        screens.authorise("Сервисное меню")
        screens.waitForToast("Успешная авторизация")
        screens.click("Текущие данные")
        // Moving the sensor to 40° first means the later 0° can only come from the calibration
        // command, not from the starting 12°.
        sensor.angle = 40.0
        screens.waitForText("40°")
        screens.click("калибровка")
        // Polls the last command byte the sensor received, so the wait passes only once the app
        // has actually sent it.
        screens.waitUntil("reset angle command") { sensor.lastCommand == 0x0B }
        screens.waitForText("0°")
    }

    @Test
    fun welcomeDontShowAgainIsKept() {
        screens.open()
        screens.click("Не показывать снова")
        screens.click("Продолжить")
        assertEquals("true", LocalStorageService.getData("bas_dont_show_manual_sensor"))

        // Back leaves the sensor's screen, so the second open() connects again, and the stored
        // flag must now keep the welcome screen away.
        screens.compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        screens.open()
        screens.waitForText("12°")
        // has() checks only this instant; the wait for 12° above ensures the main screen is
        // already showing.
        assertFalse(screens.has("Общие сведения"))
    }

    @Test
    fun storeModeTrainingOverlayStepsOnToTheSettings() {
        screens.open()
        screens.click("Продолжить")
        // Store mode is picked on the settings screen; it has no manual of its own there.
        screens.authorise("Настройки")
        screens.waitForToast("Успешная авторизация")
        screens.click("Угол")
        screens.click("Склад")
        screens.click("СОХРАНИТЬ")
        screens.click("Да")
        screens.waitForToast("Настройки сохранены")

        screens.click("Текущие данные")
        screens.waitForText("РЕЖИМ СКЛАД")
        screens.waitForText("1 / 2")
        screens.click("Далее")
        screens.waitForText("Три основных рабочих экрана.\nПереключение осуществляется вкладками.")
        screens.click("Далее")
        // The settings manual goes on from the detection mode field.
        screens.waitForText("НАСТРОЙКИ")
        screens.waitForText("Режим работы датчика. В режиме «Склад» измерение отключено.")
    }

    @Test
    fun wrongPasswordRefusedRightOneAccepted() {
        // The sensor's password is changed before connecting, so the default password that
        // authorise() types is refused.
        sensor.setPassword("12345678")
        screens.open()
        screens.click("Продолжить")

        screens.authorise("Сервисное меню")
        screens.waitForToast("Неверный пароль")
        // Leaving and reopening the tab brings its auth banner back.
        screens.click("Текущие данные")
        screens.authorise("Сервисное меню", "12345678")
        screens.waitForToast("Успешная авторизация")
        // One, not two: the refused attempt does not count.
        assertEquals(1, sensor.auths)
    }
}
