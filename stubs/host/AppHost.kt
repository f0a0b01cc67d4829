// The start command's host: Robolectric stands in for the Android device here. It launches MainActivity with the
// simulated sensors on the air and the stub servers up, prints the screen's visible text after each step, and reads
// typed commands so that a person can walk every job. It does the host's part only: taps, typing, back, waiting,
// screenshots, the system's permission dialog and Bluetooth/location switches go through the app's own screens.
package com.gardato.arnavisensorconfigurator.stubs.host

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.gardato.arnavisensorconfigurator.MainActivity
import com.gardato.arnavisensorconfigurator.stubs.camera.StandInCamera
import com.gardato.arnavisensorconfigurator.stubs.sensors.SimulatedSensors
import com.gardato.arnavisensorconfigurator.stubs.statistics.StatisticsServer
import com.gardato.arnavisensorconfigurator.stubs.update.UpdateServer
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/**
 * Runs MainActivity under Robolectric as a console session. session() grants the listed
 * permissions except those matched by the host.deny suffixes, sets Bluetooth and location from
 * host.off, starts the simulated sensors and stub servers, and launches the activity. It then
 * reads one command per line from standard input until the input ends or quit is typed. After each
 * command, advance moves real time, the main looper and the Compose clock on by 300 ms in steps of
 * at most 100 ms, and show prints the screen's text, new toasts, other apps opened and any pending
 * permission request; show is where a permission request is picked up, so allow and deny only work
 * after it has run. A failing command prints only the exception's class and the first line of its
 * message, and the loop goes on. main runs the class through JUnitCore and exits with 0 on
 * success, otherwise 1.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone 320dp wide: under Robolectric a dialog on a wider screen is never drawn again once a field in it has focus,
// so Compose never gets idle.
@Config(qualifiers = "w320dp-h693dp")
class AppHost {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun session() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val deny = System.getProperty("host.deny", "").split(',').filter { it.isNotBlank() }
        val permissions = listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions.filter { p -> deny.none { p.endsWith(it) } }.toTypedArray())
        val off = System.getProperty("host.off", "").lowercase().split(',')
        listOf("bluetooth", "location").forEach { switch(it, it !in off) }
        StatisticsServer.shared
        SimulatedSensors.install(context)
        UpdateServer(context.packageName).start().prepareDevice(context)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val input = System.`in`.bufferedReader()
            show()
            while (true) {
                print("> "); System.out.flush()
                val line = input.readLine()?.trim() ?: break
                val (cmd, arg) = (line.split(' ', limit = 2) + "").let { it[0] to it[1] }
                try {
                    when (cmd) {
                        "tap" -> node(arg).also { runCatching { it.performScrollTo() } }.performClick()
                        "type" -> {
                            val (index, text) = arg.split(' ', limit = 2).let { (it[0].toIntOrNull() ?: 0) to it.getOrElse(1) { "" } }
                            rule.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
                        }
                        "touch" -> arg.split(' ').map { it.toFloat() }.let { (x, y) ->
                            rule.onAllNodes(isRoot())[0].performTouchInput { click(Offset(x, y)) }
                        }
                        "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                        "wait" -> advance((arg.toDoubleOrNull() ?: 1.0) * 1000)
                        "shot" -> scenario.onActivity { shot(it.window.decorView, File(arg.ifEmpty { "screen.png" })) }
                        "qr" -> StandInCamera.showPicture(arg.ifEmpty { null }?.let { File(it) })
                        "pick" -> scenario.onActivity { activity ->
                            val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }.lastOrNull() ?: error("nothing asks for a file")
                            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(PickedFiles.offer(File(arg))))
                        }
                        "swipe" -> node(arg).fetchSemanticsNode().boundsInRoot.center.let { from ->
                            rule.onAllNodes(isRoot())[0].performTouchInput { swipe(from, from.copy(y = from.y + height / 2f)) }
                        }
                        "allow", "deny" -> scenario.onActivity { activity ->
                            val request = permissionRequest ?: error("no permission request")
                            val permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                            if (cmd == "allow") shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
                            permissionRequest = null
                            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, permissions.map { activity.checkSelfPermission(it) }.toIntArray()))
                        }
                        "bluetooth", "location" -> switch(cmd, arg == "on")
                        "quit", "exit" -> return
                        "", "show" -> {}
                        else -> println("commands: tap TEXT | touch X Y | type [N] TEXT | back | wait SECONDS | shot FILE.png | qr [FILE.png] | pick FILE | swipe TEXT | allow | deny | bluetooth on|off | location on|off | show | quit")
                    }
                    advance(300.0)
                    show()
                } catch (e: Throwable) {
                    println("! ${e.javaClass.simpleName}: ${e.message?.lineSequence()?.firstOrNull()}")
                }
            }
        }
    }

    /** The first node whose text or description is [text], else the first that contains it. */
    private fun node(text: String): SemanticsNodeInteraction {
        fun find(substring: Boolean) = rule.onAllNodes(hasText(text, substring, ignoreCase = true) or
            hasContentDescription(text, substring, ignoreCase = true), useUnmergedTree = true)
        return (find(false).takeIf { it.fetchSemanticsNodes().isNotEmpty() } ?: find(true)).onFirst()
    }

    /** Lets the main looper, the compose clock and the app's background threads move on by [ms]. */
    private fun advance(ms: Double) {
        var left = ms.toLong()
        while (left > 0) {
            val step = minOf(left, 100L)
            Thread.sleep(step)
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
            rule.mainClock.advanceTimeBy(step)
            left -= step
        }
        rule.waitForIdle()
    }

    /** Switches Bluetooth or location on or off as the phone's settings do, with the broadcast the system sends. */
    private fun switch(setting: String, on: Boolean) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Bluetooth is switched with a single ACTION_STATE_CHANGED broadcast that carries only
        // EXTRA_STATE, going straight to STATE_ON or STATE_OFF. Android passes through
        // STATE_TURNING_ON or STATE_TURNING_OFF and also sends EXTRA_PREVIOUS_STATE, so a receiver
        // that reads the previous state finds none here.
        if (setting == "bluetooth") {
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.let { if (on) it.enable() else it.disable() }
            context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
        } else {
            shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(on)
            context.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        }
    }

    /** The app's permission request that the system dialog has not answered yet. */
    private var permissionRequest: Intent? = null

    /** An activity started for another app: its action, type, data, stream, and a chooser's intent. */
    private fun describe(intent: Intent): String = listOfNotNull(intent.action, intent.type, intent.data,
        intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java),
        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { "(${describe(it)})" }).joinToString(" ")

    private var toastsSeen = 0

    /**
     * Prints the visible text of every window, top to bottom, then the toasts shown since the last step, the screens
     * of other apps opened since then and a pending permission request.
     */
    private fun show() {
        rule.waitForIdle()
        println("----")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root -> print(root, 0) }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val toasts = app.shownToasts
        toasts.drop(toastsSeen).forEach { println("toast: " + ReflectionHelpers.getField<String>(Shadow.extract(it), "text")) }
        toastsSeen = toasts.size
        generateSequence { app.nextStartedActivity }.filter { it.component?.packageName != RuntimeEnvironment.getApplication().packageName }
            .forEach { if (it.action == PackageManager.ACTION_REQUEST_PERMISSIONS) permissionRequest = it else println("opened: " + describe(it)) }
        permissionRequest?.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.let { permissions ->
            println("permission request: " + permissions.joinToString { it.substringAfterLast('.') } + " (allow | deny)")
        }
        println("----")
    }

    private fun print(node: SemanticsNode, depth: Int) {
        val texts = (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }) +
            (node.config.getOrNull(SemanticsProperties.ContentDescription)?.map { "($it)" } ?: emptyList())
        texts.filter { it.isNotBlank() }.forEach { println("  ".repeat(minOf(depth, 12)) + it) }
        node.children.forEach { print(it, if (texts.isEmpty()) depth else depth + 1) }
    }

    private fun shot(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
