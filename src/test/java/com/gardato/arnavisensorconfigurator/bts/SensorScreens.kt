package com.gardato.arnavisensorconfigurator.bts

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.location.LocationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.gardato.arnavisensorconfigurator.MainActivity
import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import com.gardato.arnavisensorconfigurator.stubs.sensors.SimulatedSensor
import com.gardato.arnavisensorconfigurator.stubs.sensors.SimulatedSensors
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** FileProvider keeps the roots it read first for the whole JVM, while each test has its own cache dir. */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/**
 * One simulated sensor in range, the app started through MainActivity and its screens driven as a user does:
 * the sensor is picked from the found-devices list that InitView opens.
 */
class SensorScreens(private val type: BleDeviceType) : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()

    private val phone = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION,
            )
            BluetoothAdapter.getDefaultAdapter().enable()
            shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            SimulatedSensors.install(app, type)
            forgetFileProviderRoots()
        }

        override fun after() = SimulatedSensors.uninstall()
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(phone).around(compose).apply(base, description)

    /** Waits in real time (the sensor answers from its own thread), letting the main looper run meanwhile. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        try {
            compose.waitUntil(20_000) {
                compose.waitForIdle()
                condition()
            }
        } catch (e: Throwable) {
            throw AssertionError("timed out waiting for $what", e)
        }
    }

    fun waitForText(text: String) =
        waitUntil("\"$text\"") { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks the node showing [text], scrolled into view first where it sits in a scrolling column. */
    fun click(text: String) {
        val node = compose.onNodeWithText(text)
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Picks the sensor in the found-devices list and waits until its main screen is connected. */
    fun open() {
        val address = SimulatedSensors.ADDRESSES.getValue(type)
        waitForText(address)
        compose.onAllNodesWithText(address)[0].performClick()
        waitForText("ПОДКЛЮЧЕНО")
    }

    /** Opens a tab of the sensor's navigation bar and authorises there with the default password. */
    fun openAuthorised(tab: String) {
        click(tab)
        click("Авторизация")
        click("Ок")
        waitUntil("authorisation") { ShadowToast.getTextOfLatestToast() == "Успешная авторизация" }
    }

    /** Types into the editable field that shows [current] and commits it with the keyboard's Done. */
    fun replaceText(current: String, text: String) {
        compose.onAllNodes(hasSetTextAction() and hasText(current))[0].performScrollTo().performTextReplacement(text)
        compose.onAllNodes(hasSetTextAction() and hasText(text, ignoreCase = true))[0].performImeAction()
    }

    /** Confirms a dialog of ConfirmDialogView. */
    fun confirm() = click("Да")

    /** Changes the password through the service screen's two-step dialog. */
    fun changePassword(password: String) {
        click("Смена пароля")
        compose.onNode(hasSetTextAction()).performTextReplacement(password)
        click("Далее")
        compose.onNode(hasSetTextAction()).performTextReplacement(password)
        click("Сохранить")
    }

    /** On the service screen, a new password and a restart, both checked on [sensor]. */
    fun passwordChangeAndRestartReach(sensor: SimulatedSensor) {
        open()
        openAuthorised("Сервисное меню")

        changePassword("12345678")
        waitUntil("new password on the sensor") { sensor.password == "12345678" }

        click("Перезагрузка")
        confirm()
        waitUntil("restart") { sensor.restarts == 1 }
    }
}
