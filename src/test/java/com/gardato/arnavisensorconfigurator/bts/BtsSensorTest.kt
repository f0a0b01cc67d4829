/*
 * Checks the BTS screens against the simulated temperature sensor. It covers temperature, inputs
 * and battery on connect, and the iBeacon block written by a save. It also runs the common
 * password-change and restart check.
 */
package com.gardato.arnavisensorconfigurator.bts

import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import com.gardato.arnavisensorconfigurator.stubs.sensors.SimulatedSensors
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BtsSensorTest {
    @get:Rule val screens = SensorScreens(BleDeviceType.BTS)
    private val sensor get() = SimulatedSensors.bts

    @Test
    fun temperatureInputsAndBatteryShown() {
        screens.open()
        screens.waitForText("23.50°С")
        screens.waitForText("встроенный")
        screens.waitForText("Выкл")
        // Percent from the battery level characteristic, volts from INFO.
        screens.waitForText("${sensor.batteryPercent}%")
        screens.waitForText(String.format(Locale.US, "%.2f V", sensor.batteryVolts))

        // Changing wire on the sensor flips the shown state from "Выкл" to "Вкл" without
        // reconnecting.
        sensor.wire = true
        screens.waitForText("Вкл")
    }

    @Test
    fun iBeaconSettingsSavedToSensor() {
        screens.open()
        screens.openAuthorised("Настройки")
        screens.waitForText("iBeacon UUID")

        screens.click("Отключен")
        screens.click("iBeacon")
        // The UUID is typed in mixed case. The sensor ends up with upper case, as asserted below.
        screens.replaceText(sensor.iBeaconUuid, "0123456789abcdef0123456789ABCDEF")
        // Major, then minor (both show 1); out-of-range text is clamped to 16 bits.
        screens.replaceText("1", "7")
        screens.replaceText("1", "70000")
        screens.waitForText("65535")
        screens.click("СОХРАНИТЬ")
        screens.confirm()

        screens.waitUntil("iBeacon block on the sensor") { sensor.iBeaconMajor == 7 }
        assertEquals(65535, sensor.iBeaconMinor)
        assertEquals("0123456789ABCDEF0123456789ABCDEF", sensor.iBeaconUuid)
        assertEquals(1, sensor.advertisingProtocol)
        assertEquals("00000000", sensor.password)
    }

    @Test
    fun passwordChangeAndRestartReachSensor() = screens.passwordChangeAndRestartReach(sensor)
}
