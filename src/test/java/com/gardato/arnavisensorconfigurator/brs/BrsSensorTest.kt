/*
 * Checks the BRS screens against the simulated relay sensor: battery volts, relay switching both
 * ways, and the closed protocol saved after its warning. It also runs the common password-change
 * and restart check from SensorScreens.
 */
package com.gardato.arnavisensorconfigurator.brs

import com.gardato.arnavisensorconfigurator.bts.SensorScreens
import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import com.gardato.arnavisensorconfigurator.stubs.sensors.SimulatedSensors
import java.util.Locale
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrsSensorTest {
    @get:Rule val screens = SensorScreens(BleDeviceType.BRS)
    private val sensor get() = SimulatedSensors.brs

    @Test
    fun relayShownAndSwitchedOnSensor() {
        screens.open()
        screens.waitForText(String.format(Locale.US, "%.2fV", sensor.batteryVolts))
        screens.openAuthorised("Настройки")

        // The command sent depends on the relay state the app shows: released -> switch on -> release.
        screens.click("ИЗМЕНИТЬ")
        screens.confirm()
        // On the sensor a switched-on relay reads 0 and a released one 1. A second press must send
        // the opposite command.
        screens.waitUntil("relay switched on") { sensor.relay == 0 }
        screens.click("ИЗМЕНИТЬ")
        screens.confirm()
        screens.waitUntil("relay released") { sensor.relay == 1 }
    }

    @Test
    fun closedProtocolSavedAfterWarning() {
        screens.open()
        screens.openAuthorised("Настройки")

        screens.click("Открытый")
        screens.click("Закрытый")
        // Picking the closed protocol raises its own warning, which is confirmed here. The save
        // then needs a second confirmation.
        screens.confirm()
        screens.click("СОХРАНИТЬ")
        screens.confirm()
        screens.waitUntil("closed protocol on the sensor") { sensor.protocol == 0 }
    }

    @Test
    fun passwordChangeAndRestartReachSensor() = screens.passwordChangeAndRestartReach(sensor)
}
