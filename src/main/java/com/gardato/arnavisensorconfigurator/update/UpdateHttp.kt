package com.gardato.arnavisensorconfigurator.update

import com.gardato.arnavisensorconfigurator.BuildConfig
import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Blocking HTTP calls of the self-hosted update channel; callers run them off the main thread.
 */
object UpdateHttp {

    /**
     * The system property "update.server.url", when set, points the app at another update server
     * without changing the build.
     */
    private val serverUrl: String
        get() = (System.getProperty("update.server.url") ?: BuildConfig.UPDATE_SERVER_URL).trimEnd('/')

    private val client = OkHttpClient()

    /** GET <server>/<channel>/<packageName>.json; throws on an HTTP error or a malformed manifest. */
    @Throws(IOException::class)
    fun fetchManifest(packageName: String, channel: String): UpdateManifest {
        val request = Request.Builder().url("$serverUrl/$channel/$packageName.json").build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Manifest HTTP ${response.code}")
            val body = response.body ?: throw IOException("Manifest body is empty")
            return UpdateManifest.parse(body.string())
        }
    }

    /**
     * Downloads [url] into [dest], reporting the percent each time it changes; null when the
     * server sends no length.
     */
    @Throws(IOException::class)
    fun downloadApk(url: String, dest: File, onProgress: (Int?) -> Unit) {
        dest.parentFile?.mkdirs()
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("APK HTTP ${response.code}")
            val body = response.body ?: throw IOException("APK body is empty")
            val total = body.contentLength()
            var done = 0L
            var lastPercent: Int? = -1
            body.byteStream().use { input ->
                dest.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        done += read
                        val percent = if (total > 0) (done * 100 / total).toInt() else null
                        if (percent != lastPercent) onProgress(percent)
                        lastPercent = percent
                    }
                }
            }
        }
    }
}
