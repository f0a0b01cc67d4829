/*
 * Exercises the BLS sensor's calibration table through SensorScreens, a rule that opens the
 * sensor's screens against a simulated sensor. Rows are added from the live level the sensor
 * reports after its fuel is set. The tests check that rows survive reconnecting, that saving
 * writes a MediaStore download and sharing a cache file with the same table, that a slash in the
 * comment still yields one file name, and that pull-to-refresh re-reads the sensor's info. The
 * test that calls passwordChangeAndRestartReach checks that restart and password change reach the
 * sensor.
 */
package com.gardato.arnavisensorconfigurator.table

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import android.content.ContentUris
import androidx.core.content.IntentCompat
import com.gardato.arnavisensorconfigurator.bts.SensorScreens
import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import com.gardato.arnavisensorconfigurator.stubs.sensors.SimulatedSensors
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FuelTableTest {
    @get:Rule val screens = SensorScreens(BleDeviceType.BLS)
    /**
     * A getter, so each access reads SimulatedSensors.bls anew.
     */
    private val sensor get() = SimulatedSensors.bls
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Sets the tank, waits for its level on screen and adds a row from it; returns that level. */
    private fun addRowAt(fuel: Double): Int {
        sensor.fuel = fuel
        // Read after setting fuel, so it is the level the sensor now reports for that fill.
        val level = sensor.level
        // Adding before the level shows would record an older reading.
        screens.waitForText("$level")
        screens.click("Добавить строку")
        return level
    }

    private fun hasText(text: String) = screens.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun rowsFromLiveLevelKeptAcrossReopening() {
        screens.open()
        screens.click("Тарировочная таблица")
        val first = addRowAt(0.2)
        val second = addRowAt(0.4)
        // Changes the live level before leaving, so after reopening the two rows can only come
        // from the stored table and not from a fresh reading.
        sensor.fuel = 0.9

        // Leave the sensor and open it again: a new connection and a new view model.
        screens.compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The second open goes through a new connection, so the rows must be kept outside the
        // first view model.
        screens.open()
        screens.click("Тарировочная таблица")
        screens.waitForText("$first")
        screens.waitForText("$second")
        // The second row's litres are the first row's plus the step (10).
        assertTrue(hasText("10"))
    }

    @Test
    fun tableSavedAndShared() {
        screens.open()
        screens.click("Тарировочная таблица")
        // One row at a single level, so the table ends with one data line whose litres are 0.
        val level = addRowAt(0.3)
        screens.compose.onNode(hasSetTextAction() and androidx.compose.ui.test.hasText("Комментарий")).performTextReplacement("бак 1")

        // MediaStore is not served under Robolectric: its resolver numbers the inserted row 1 and hands its stream to the test.
        val saved = ByteArrayOutputStream()
        // Catches what the app writes to the row URI the shadow resolver assigns.
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved)
        screens.click("Сохранить")
        // Exactly one insert is expected for a single save.
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        // The name joins the MAC without colons and the comment.
        assertEquals("C47F51000001_бак 1.txt", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        val text = saved.toString(Charsets.UTF_8)
        assertTrue(text, text.startsWith("MAC адрес: C4:7F:51:00:00:01\n"))
        assertTrue(text, text.contains("Комментарий: бак 1\n"))
        // The header and one row, tab-separated, close the file, each line ending in a newline.
        assertTrue(text, text.endsWith("\nУровень\tЛитры\n$level\t0\n"))

        screens.click("Отправить")
        // Sharing starts a chooser whose EXTRA_INTENT holds the send intent with the file's URI.
        val chooser = shadowOf(app).nextStartedActivity
        val send = IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = IntentCompat.getParcelableExtra(send, Intent.EXTRA_STREAM, Uri::class.java)!!
        // The URI comes from the app's own content provider, named after its package.
        assertEquals("${app.packageName}.provider", uri.authority)
        // Each file carries its own "Дата:" minute; the rest is the same table.
        val undated = Regex("Дата: .*")
        // The shared file is compared with the saved one after the date line is blanked in both.
        assertEquals(text.replace(undated, ""), File(app.cacheDir, "C47F51000001_бак 1.txt").readText().replace(undated, ""))
    }

    @Test
    fun commentWithASlashSharedUnderOneFileName() {
        screens.open()
        screens.click("Тарировочная таблица")
        addRowAt(0.3)
        screens.compose.onNode(hasSetTextAction() and androidx.compose.ui.test.hasText("Комментарий")).performTextReplacement("бак 1/2")
        screens.click("Отправить")
        // The slash becomes a dash in the file name, so the file sits directly in the cache
        // directory and not in a subfolder.
        assertTrue(File(app.cacheDir, "C47F51000001_бак 1-2.txt").exists())
    }

    @Test
    fun restartAndPasswordChangeReachSensor() = screens.passwordChangeAndRestartReach(sensor)

    @Test
    fun pullToRefreshRereadsInfo() {
        screens.open()
        screens.click("Сервисное меню")
        screens.waitForText("нет")
        // INFO is read once per connection: a new error shows only after a refresh.
        sensor.error = 3
        // Gives any unrequested re-read time to show the error, so its absence is meaningful.
        Thread.sleep(2000)
        assertTrue(!hasText("замените элемент питания"))

        // A downward swipe on the scrollable content triggers pull-to-refresh.
        screens.compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        screens.waitForText("замените элемент питания")
    }
}
