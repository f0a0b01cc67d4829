/*
 * Runs ApkVerifier.verify on real APK files built and signed by UpdateServer, comparing each
 * result with VerificationResult.Ok or with a Failure carrying its exact message. Each call builds
 * a manifest that is valid except for the one field a case changes, so each refusal points to a
 * single check. The servers used are collected and stopped after each test.
 */
package com.gardato.arnavisensorconfigurator.update

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.gardato.arnavisensorconfigurator.stubs.update.UpdateServer
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ApkVerifier's checks on APKs the update server stand-in builds and signs. */
@RunWith(RobolectricTestRunner::class)
class ApkVerifierTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The baseline for the newer and not-newer cases.
     */
    private val installed = app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
    private val servers = mutableListOf<UpdateServer>()

    @After fun stop() = servers.forEach { it.stop() }

    private fun server(packageName: String = app.packageName) = UpdateServer(packageName).also { servers += it }

    /**
     * Lower-case hex of the SHA-256 digest, two digits per byte.
     */
    private fun hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Writes the server's APK to a temporary file. By default the manifest states the APK's true
     * digest and trusts only the server's certificate; the sha256 and trusted arguments replace
     * those values.
     */
    private fun verify(server: UpdateServer, sha256: String? = null, trusted: List<String>? = null): VerificationResult {
        val apk = server.apk()
        val file = File.createTempFile("update", ".apk").apply { writeBytes(apk); deleteOnExit() }
        // The manifest always names this app's package, so the other-app refusal can only come
        // from the APK itself.
        val manifest = UpdateManifest(app.packageName, "beta", server.versionCode, server.versionName, "http://127.0.0.1/x.apk",
            sha256 ?: hex(apk), trusted ?: listOf(hex(server.certificate.encoded)))
        return ApkVerifier.verify(app, file, manifest)
    }

    @Test
    fun acceptsANewerApkOfThisAppBySameSigner() {
        // prepareDevice comes before the version bump, so the installed app is set up from this
        // server.
        val server = server().apply { prepareDevice(app); versionCode = installed + 1 }
        assertEquals(VerificationResult.Ok, verify(server))
        // The stated fingerprints may be upper case with colons, as keytool prints them.
        val colons = { h: String -> h.uppercase().chunked(2).joinToString(":") }
        assertEquals(VerificationResult.Ok, verify(server, colons(hex(server.apk())), listOf(colons(hex(server.certificate.encoded)))))
    }

    @Test
    fun refusesWhatItChecks() {
        val server = server().apply { prepareDevice(app); versionCode = installed + 1 }
        fun refused(reason: String, result: VerificationResult) = assertEquals(VerificationResult.Failure(reason), result)
        // 32 zero bytes: a well-formed digest that can't match the APK.
        refused("Контрольная сумма файла не совпадает (файл повреждён или подменён)", verify(server, sha256 = "00".repeat(32)))
        refused("Подпись APK отсутствует в списке доверенных", verify(server, trusted = emptyList()))
        // A list that is not empty but lacks the server's certificate is refused with the same
        // message as an empty one.
        refused("Подпись APK отсутствует в списке доверенных", verify(server, trusted = listOf("ab".repeat(32))))
        // An equal version code counts as not newer.
        server.versionCode = installed
        refused("Версия APK не новее установленной", verify(server))
        // Another app signed with the same key.
        refused("APK принадлежит другому приложению", verify(server("ru.example.other").apply {
            versionCode = installed + 1
            prepareDevice(app)
        }))
        // Signed by another key than the installed app.
        server().prepareDevice(app)
        server.versionCode = installed + 1
        refused("Подпись APK не совпадает с подписью приложения", verify(server))
    }
}
