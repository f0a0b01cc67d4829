/*
 * Exposes build and device facts as getters that are recomputed on every access, so none of them
 * is cached.
 */
package com.gardato.arnavisensorconfigurator.service

import android.os.Build
import com.gardato.arnavisensorconfigurator.BuildConfig

object AppInfoService {
    val appVersion: String get() {
        // A version name 1.2 with code 34 gives "1.2(build 34)", or "1.2(build 34)-debug" in debug
        // builds.
        var appVersion = "${BuildConfig.VERSION_NAME}(build ${BuildConfig.VERSION_CODE})"
        if (isDebug) {
            appVersion += "-debug"
        }
        return appVersion
    }
    val isDebug: Boolean get() = BuildConfig.DEBUG
    val applicationId: String get() = BuildConfig.APPLICATION_ID
    // The api.server.url system property points the app at another statistics server (stubs/statistics).
    val apiServerUrl: String get() = System.getProperty("api.server.url") ?: BuildConfig.API_SERVER_URL
    val appMetricaApiKey: String get() = BuildConfig.YANDEX_APPMETRICA_API_KEY
    val osVersion: String get() = "Android ${Build.VERSION.RELEASE}"
    val modelVersion: String get() = Build.MODEL
}
