// Update server stand-in: a small HTTP server on this machine in place of the maker's self-hosted update server
// (BuildConfig.UPDATE_SERVER_URL). It builds a newer APK of the app's package (aapt, then APK Signature Scheme v2 with
// a key it makes with keytool), and serves GET /<channel>/<package>.json (the update manifest: version, APK address,
// the APK's SHA-256 and its signer's certificate SHA-256, release notes) and GET /<package>-<versionCode>.apk.
// start() points the app at it with the system property update.server.url (read by UpdateHttp).
// prepareDevice() does the phone's part under Robolectric: the installed app carries the same signer (as the previous
// build, signed with the same key, would) and may request package installs (as after "install unknown apps" is allowed).
// ShadowMemoryMappedFileDataSource and ShadowRealSigningInfo (beside this file) let the platform's own APK signature
// check read the APK on this JVM; Robolectric's package installer is the installer.
package com.gardato.arnavisensorconfigurator.stubs.update

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.android.apksig.ApkSigner
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.X509Certificate
import org.robolectric.Shadows.shadowOf

class UpdateServer(
    val packageName: String,
    val channel: String = "beta",
    port: Int = 0,
) {
    /** What the manifest offers; a versionCode not above the installed one means "up to date". */
    @Volatile var versionCode: Long = 1787736747
    @Volatile var versionName: String = "1.9.1"
    @Volatile var mandatory: Boolean = false
    @Volatile var minSupportedVersionCode: Long = 0
    @Volatile var releaseNotes: Map<String, String> = mapOf(
        "ru" to "# Что нового\n- **Обновление** по воздуху\n- *Исправления* ошибок",
        "en" to "# What's new\n- **Over-the-air** update\n- *Bug* fixes",
    )

    /** The SHA-256 the manifest states for the APK; null: the served file's real one. */
    @Volatile var sha256Override: String? = null

    /** Manifest and APK requests received, as "GET /path". */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val work = File(System.getProperty("java.io.tmpdir"), "update-server-${ProcessHandle.current().pid()}-${System.nanoTime()}")
    private val key: PrivateKey
    val certificate: X509Certificate
    private val apks = HashMap<Pair<Long, String>, ByteArray>()

    /** Base URL to give the app as update.server.url. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        work.mkdirs()
        val keystore = File(work, "update.p12")
        run(keytool(), "-genkeypair", "-keystore", keystore.path, "-storetype", "PKCS12", "-storepass", PASSWORD,
            "-keypass", PASSWORD, "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=Update stand-in")
        val store = KeyStore.getInstance("PKCS12")
        keystore.inputStream().use { store.load(it, PASSWORD.toCharArray()) }
        key = store.getKey(ALIAS, PASSWORD.toCharArray()) as PrivateKey
        certificate = store.getCertificate(ALIAS) as X509Certificate

        server.createContext("/") { exchange ->
            requests.add("${exchange.requestMethod} ${exchange.requestURI.path}")
            try {
                val path = exchange.requestURI.path
                when {
                    exchange.requestMethod != "GET" -> send(exchange, 405, ByteArray(0), "text/plain")
                    path == "/$channel/$packageName.json" -> send(exchange, 200, manifest().toByteArray(), "application/json")
                    path == "/${apkName()}" -> send(exchange, 200, apk(), "application/vnd.android.package-archive")
                    else -> send(exchange, 404, ByteArray(0), "text/plain")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                send(exchange, 500, ByteArray(0), "text/plain")
            }
        }
    }

    fun start(): UpdateServer = apply {
        server.start()
        System.setProperty("update.server.url", url)
    }

    fun stop() {
        server.stop(0)
        if (System.getProperty("update.server.url") == url) System.clearProperty("update.server.url")
        work.deleteRecursively()
    }

    /** The phone's part: the installed app is signed with this server's key and may install packages. */
    fun prepareDevice(context: Context) {
        val packageManager = shadowOf(context.packageManager)
        packageManager.getInternalMutablePackageInfo(context.packageName).signingInfo = SigningInfo(
            SIGNATURE_SCHEME_V2, listOf(Signature(certificate.encoded)), listOf(certificate.publicKey), null)
        packageManager.setCanRequestPackageInstalls(true)
    }

    fun manifest(): String {
        val apk = apk()
        val notes = releaseNotes.entries.joinToString(",") { (lang, text) -> "${json(lang)}:${json(text)}" }
        return """{"packageName":${json(packageName)},"channel":${json(channel)},"versionCode":$versionCode,""" +
            """"versionName":${json(versionName)},"apkUrl":${json("$url/${apkName()}")},""" +
            """"sha256":${json(sha256Override ?: hex(sha256(apk)))},"signingCertSha256":[${json(hex(sha256(certificate.encoded)))}],""" +
            """"mandatory":$mandatory,"minSupportedVersionCode":$minSupportedVersionCode,"releaseNotes":{$notes}}"""
    }

    private fun apkName() = "$packageName-$versionCode.apk"

    /** The APK of the offered version: a manifest-only package, built and signed once per version. */
    @Synchronized
    fun apk(): ByteArray = apks.getOrPut(versionCode to versionName) {
        val dir = File(work, "apk-$versionCode").apply { mkdirs() }
        File(dir, "AndroidManifest.xml").writeText(
            """<?xml version="1.0" encoding="utf-8"?>
            |<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName"
            |    android:versionCode="$versionCode" android:versionName="$versionName">
            |    <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="34" />
            |    <application />
            |</manifest>
            |""".trimMargin())
        val unsigned = File(dir, "unsigned.apk")
        val signed = File(dir, "signed.apk")
        run("aapt", "package", "-f", "-M", File(dir, "AndroidManifest.xml").path, "-I", FRAMEWORK_RES, "-F", unsigned.path)
        ApkSigner.Builder(listOf(ApkSigner.SignerConfig.Builder(ALIAS, key, listOf(certificate)).build()))
            .setInputApk(unsigned).setOutputApk(signed)
            .setV1SigningEnabled(false).setV2SigningEnabled(true).setV3SigningEnabled(false)
            .setMinSdkVersion(26)
            .build().sign()
        signed.readBytes()
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
        exchange.close()
    }

    private companion object {
        const val ALIAS = "update"
        const val PASSWORD = "update-stand-in"
        const val SIGNATURE_SCHEME_V2 = 2
        val FRAMEWORK_RES: String = System.getProperty("framework.res", "/usr/share/android-framework-res/framework-res.apk")

        fun keytool() = File(System.getProperty("java.home"), "bin/keytool").path

        fun run(vararg command: String) {
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "${command.first()} failed: $output" }
        }

        fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        fun json(text: String) = buildString {
            append('"')
            text.forEach {
                when {
                    it == '"' || it == '\\' -> append('\\').append(it)
                    it == '\n' -> append("\\n")
                    it < ' ' -> append("\\u%04x".format(it.code))
                    else -> append(it)
                }
            }
            append('"')
        }
    }
}
