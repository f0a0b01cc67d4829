package com.gardato.arnavisensorconfigurator.qr

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.location.LocationManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.gardato.arnavisensorconfigurator.BuildConfig
import com.gardato.arnavisensorconfigurator.MainActivity
import com.gardato.arnavisensorconfigurator.stubs.camera.StandInCamera
import com.gardato.arnavisensorconfigurator.stubs.sensors.SimulatedSensors
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The find-devices screen's QR button -> camera (stand-in) -> QrLink -> the sensor's screens. */
@RunWith(RobolectricTestRunner::class)
class QrConnectTest {
    /**
     * An empty rule: the activity comes from ActivityScenario.launch below, and the rule only
     * finds and drives its Compose nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun cleanUp() {
        StandInCamera.showPicture(null as BufferedImage?)
        SimulatedSensors.uninstall()
    }

    /**
     * Substring match over all nodes, true when at least one node contains the text.
     */
    private fun shown(text: String) =
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Encodes the link as a 320×320 QR matrix and paints set modules black and the rest white, as
     * the camera would see a printed code.
     */
    private fun qrPicture(link: String): BufferedImage {
        val matrix = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 320, 320)
        return BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB).apply {
            for (x in 0 until width) for (y in 0 until height) setRGB(x, y, if (matrix[x, y]) 0 else 0xffffff)
        }
    }

    /** Starts the app with the sensors in range and opens the QR screen from the find-devices screen. */
    private fun openQrScreen(camera: Boolean, test: () -> Unit) {
        // The camera permission is added only on request, so cameraRefusedShowsThePrompt opens the
        // QR screen without it.
        val permissions = listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION) + if (camera) listOf(Manifest.permission.CAMERA) else emptyList()
        shadowOf(app).grantPermissions(*permissions.toTypedArray())
        BluetoothAdapter.getDefaultAdapter().enable()
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        SimulatedSensors.install(app)
        // use closes the scenario after the test body, which runs while the activity is still
        // alive.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(15_000) { shown("Поиск устройств") }
            // Relies on the QR button being the first clickable node on the find-devices screen.
            compose.onAllNodes(hasClickAction())[0].performClick() // the QR button, left of the title
            compose.waitUntil(5_000) { shown("Подключение по QR-коду") }
            test()
        }
    }

    @Test
    fun qrOfASensorOpensItsScreen() = openQrScreen(camera = true) {
        StandInCamera.showPicture(qrPicture("https://${BuildConfig.QR_LINK_HOST}/?mac=C47F51000001&tos=BLS"))
        // Success requires both the connected label and the QR screen gone, so a label shown while
        // still on the QR screen does not pass.
        compose.waitUntil(20_000) { shown("ПОДКЛЮЧЕНО") && !shown("Подключение по QR-коду") }
        // The 12-digit mac parameter is shown as a colon-separated address.
        compose.onNodeWithText("C4:7F:51:00:00:01").assertExists()
        compose.waitUntil(5_000) { shown("2048") } // the BLS level read from the sensor
    }

    @Test
    fun qrOfAnotherHostIsRefused() = openQrScreen(camera = true) {
        StandInCamera.showPicture(qrPicture("https://qr.elsewhere.example/?mac=C47F51000001&tos=BLS"))
        // A link to another host leaves the app on the QR screen and shows the foreign host in the
        // message.
        compose.waitUntil(10_000) { shown("Чужой QR-код: qr.elsewhere.example") }
        compose.onNodeWithText("Подключение по QR-коду").assertExists()
    }

    @Test
    fun cameraRefusedShowsThePrompt() = openQrScreen(camera = false) {
        compose.onNodeWithText("Для сканирования QR-кода необходимо предоставить доступ к камере").assertExists()
        compose.onNodeWithText("Разрешить доступ к камере").assertExists()
    }
}
