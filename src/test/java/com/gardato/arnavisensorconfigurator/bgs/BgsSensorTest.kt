/*
 * Checks the BGS screens against the simulated sensor through the shared SensorScreens rule. It
 * covers the coordinates and battery shown on connect, and clamped coordinates and advertising
 * power written by a save. It also runs the common password-change and restart check.
 */
package com.gardato.arnavisensorconfigurator.bgs

import com.gardato.arnavisensorconfigurator.bts.SensorScreens
import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import com.gardato.arnavisensorconfigurator.stubs.sensors.SimulatedSensors
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BgsSensorTest {
    @get:Rule val screens = SensorScreens(BleDeviceType.BGS)
    private val sensor get() = SimulatedSensors.bgs

    @Test
    fun coordinatesAndBatteryShown() {
        screens.open()
        screens.waitForText("55.7512")
        screens.waitForText("37.6184")
        screens.waitForText("${sensor.batteryPercent}%")
        screens.waitForText(String.format(Locale.US, "%.2f V", sensor.batteryVolts))
    }

    @Test
    fun clampedCoordinatesAndAdvertisingPowerSaved() {
        screens.open()
        screens.openAuthorised("Настройки")

        // 95 lies beyond the latitude range, so committing it leaves 90.0 in the field. In the
        // same way, -200 longitude becomes -180.0.
        screens.replaceText("55.7512", "95")
        screens.waitForText("90.0")
        screens.replaceText("37.6184", "-200")
        screens.waitForText("-180.0")
        screens.click("Средняя")
        screens.click("Максимальная")
        screens.click("СОХРАНИТЬ")
        screens.confirm()

        screens.waitUntil("coordinates on the sensor") { sensor.latitude == 90f }
        assertEquals(-180f, sensor.longitude)
        // Byte 1 of the sensor's second settings block must become 2 after "Максимальная" is
        // picked. Byte 0 is then expected to hold 1.
        screens.waitUntil("advertising power on the sensor") { sensor.settingsV2Bytes()!![1].toInt() == 2 }
        assertEquals(1, sensor.settingsV2Bytes()!![0].toInt())
    }

    @Test
    fun passwordChangeAndRestartReachSensor() = screens.passwordChangeAndRestartReach(sensor)
}
