package com.gardato.arnavisensorconfigurator.bas

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.gardato.arnavisensorconfigurator.MainActivity
import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import com.gardato.arnavisensorconfigurator.stubs.sensors.SimulatedSensors
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The simulated BAS sensor in range and the app started through MainActivity; the sensor is opened from the
 * found-devices list as a user does.
 */
class BasScreens(private val prepare: () -> Unit = {}) : TestRule {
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
            SimulatedSensors.install(app, BleDeviceType.BAS)
            prepare()
        }

        override fun after() = SimulatedSensors.uninstall()
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(phone).around(compose).apply(base, description)

    /**
     * Waits in real time: the sensor answers from its own thread, and what it sends reaches the screen through
     * the main looper, which each check lets run.
     */
    fun waitUntil(what: String, condition: () -> Boolean) {
        try {
            compose.waitUntil(20_000) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
                condition()
            }
        } catch (e: Throwable) {
            throw AssertionError("timed out waiting for $what", e)
        }
    }

    fun has(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String) = waitUntil("\"$text\"") { has(text) }

    /** Taps the first node showing [text], scrolled into view first when it sits in a scrolling column. */
    fun click(text: String) {
        val node = compose.onAllNodesWithText(text, useUnmergedTree = true).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    fun waitForToast(text: String) = waitUntil("toast \"$text\"") { ShadowToast.getTextOfLatestToast() == text }

    /** Opens a tab and authorises there with [password] through the need-auth banner's dialog. */
    fun authorise(tab: String, password: String = "00000000") {
        click(tab)
        click("Авторизация")
        compose.onNode(hasSetTextAction()).performTextReplacement(password)
        click("Ок")
    }

    /** Picks the sensor in the found-devices list and waits until its main screen is connected. */
    fun open() {
        val address = SimulatedSensors.ADDRESSES.getValue(BleDeviceType.BAS)
        waitForText(address)
        click(address)
        waitUntil("connected") { has("ПОДКЛЮЧЕНО") || has("РЕЖИМ СКЛАД") }
    }
}
