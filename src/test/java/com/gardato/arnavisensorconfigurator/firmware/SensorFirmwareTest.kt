package com.gardato.arnavisensorconfigurator.firmware

import android.app.Activity
import android.content.Intent
import com.gardato.arnavisensorconfigurator.bts.SensorScreens
import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import com.gardato.arnavisensorconfigurator.stubs.host.PickedFiles
import com.gardato.arnavisensorconfigurator.stubs.sensors.SimulatedSensors
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The firmware screen of a BRS sensor, reached from its service screen, loading a file into the simulated sensor. */
@RunWith(RobolectricTestRunner::class)
class SensorFirmwareTest {
    @get:Rule val screens = SensorScreens(BleDeviceType.BRS)
    private val ota get() = SimulatedSensors.brs.ota
    private val image = ByteArray(1000) { (it * 7).toByte() }

    /** Intel HEX of [image] from address 0, 16 bytes a record. */
    private fun hexText() = image.toList().chunked(16).mapIndexed { i, chunk ->
        val bytes = listOf(chunk.size, (i * 16) shr 8, (i * 16) and 0xFF, 0) + chunk.map { it.toInt() and 0xFF }
        ":" + (bytes + (-bytes.sum() and 0xFF)).joinToString("") { "%02X".format(it and 0xFF) }
    }.joinToString("\n", postfix = "\n:00000001FF\n")

    /** Opens the firmware screen and answers the file picker with [name] holding [text]. */
    private fun pick(name: String, text: String) {
        screens.open()
        screens.openAuthorised("Сервисное меню")
        screens.compose.waitForIdle()
        screens.click("Прошивка")
        screens.waitForText("CH579")
        // The screen asks for the image info twice as it opens; the second request finds the first in flight and is
        // retried a second later, and its reply would be taken for the next step's. A user reads the screen first.
        val settled = System.currentTimeMillis() + 2_500
        screens.waitUntil("the second image info") { System.currentTimeMillis() > settled }
        screens.click("Выбрать файл")
        val activity = screens.compose.activity
        val uri = PickedFiles.offer(File(activity.cacheDir, name).apply { writeText(text) })
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun load() {
        screens.click("Загрузить")
        // A tap before the dialog's window is laid out lands outside it and dismisses it.
        screens.waitForText("Вы уверены, что хотите загрузить прошивку?")
        screens.compose.waitForIdle()
        screens.confirm()
    }

    @Test
    fun hexFileIsProgrammedAndVerified() {
        pick("firmware.hex", hexText())
        screens.waitForText("firmware.hex")
        load()
        screens.waitUntil("the sensor running the new image") { ota.runningImage == 'B' }
        assertArrayEquals(image, ota.programmedImage)
    }

    @Test
    fun aFileThatIsNotHexIsRefused() {
        pick("firmware.bin", hexText())
        screens.waitForText("Выберите файл с расширением .hex")
        screens.waitForText("Файл не выбран")
    }

    @Test
    fun aFailedVerifyShowsTheError() {
        ota.flashFault = true
        pick("firmware.hex", hexText())
        screens.waitForText("firmware.hex")
        load()
        screens.waitForText("Verify failed")
        assertEquals('A', ota.runningImage)
    }
}
