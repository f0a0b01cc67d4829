package com.gardato.arnavisensorconfigurator.update

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.gardato.arnavisensorconfigurator.MainActivity
import com.gardato.arnavisensorconfigurator.stubs.update.ShadowInstallerSession
import com.gardato.arnavisensorconfigurator.stubs.update.UpdateServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Self-update against the update server stand-in, from the find-devices screen of MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", // a phone's screen: the check button sits below the list, at the bottom
    shadows = [ShadowInstallerSession::class])
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = UpdateServer(app.packageName)
    private val installed = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode

    @Before fun serverUp() {
        UpdateCoordinator.release() // a provider made for an earlier test's application
        server.start().prepareDevice(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After fun serverDown() {
        UpdateCoordinator.release()
        server.stop()
    }

    /** Lets the main looper run too, where the update's results come back from the background. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
        condition()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** The manual check, once no automatic check is running (a check during another one is skipped). */
    private fun checkForUpdates() {
        waitFor { !UpdateCoordinator.state.value.checking }
        compose.onNodeWithText("Проверить обновления").performClick()
    }

    @Test
    fun upToDateThenOfferRefusedOnBadHashThenInstalled() {
        server.versionCode = installed
        server.releaseNotes = mapOf("ru" to "## Что изменилось\n- **Быстрее** поиск датчиков")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor { shown("Проверить обновления") }
            checkForUpdates()
            waitFor { ShadowToast.getTextOfLatestToast() == "Установлена последняя версия" }

            // A newer version whose manifest states another SHA-256 than the served APK has.
            server.versionCode = installed + 1
            server.sha256Override = "00".repeat(32)
            checkForUpdates()
            waitFor { shown("Доступно обновление") }
            listOf("Версия 1.9.1", "Что нового", "Что изменилось", "Быстрее поиск датчиков").forEach { assertTrue(it, shown(it)) }
            compose.onNodeWithText("Обновить").performClick()
            waitFor {
                ShadowToast.getTextOfLatestToast() == "Обновление отклонено: Контрольная сумма файла не совпадает (файл повреждён или подменён)"
            }

            server.sha256Override = null
            compose.onNodeWithText("Позже").performClick()
            checkForUpdates()
            waitFor { shown("Доступно обновление") }
            compose.onNodeWithText("Обновить").performClick()
            // Downloaded, verified and committed to the package installer, whose success comes back to the app.
            waitFor { shown("Установка…") }
            assertTrue(server.requests.contains("GET /${app.packageName}-${installed + 1}.apk"))
        }
    }
}
