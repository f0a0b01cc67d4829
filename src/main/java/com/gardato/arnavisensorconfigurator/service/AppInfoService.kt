package com.gardato.arnavisensorconfigurator.service

import android.os.Build
import com.gardato.arnavisensorconfigurator.BuildConfig

object AppInfoService {
    val appVersion: String get() {
        var appVersion = "${BuildConfig.VERSION_NAME}(build ${BuildConfig.VERSION_CODE})"
        if (isDebug) {
            appVersion += "-debug"
        }
        return appVersion
    }
    val isDebug: Boolean get() = BuildConfig.DEBUG
    val applicationId: String get() = BuildConfig.APPLICATION_ID
    val apiServerUrl: String get() = BuildConfig.API_SERVER_URL
    val appMetricaApiKey: String get() = BuildConfig.APP_METRICA_API_KEY
    val osVersion: String get() = "Android ${Build.VERSION.RELEASE}"
    val modelVersion: String get() = Build.MODEL
}
