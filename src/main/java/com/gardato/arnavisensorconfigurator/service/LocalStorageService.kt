/*
 * Keeps string key-value pairs in a private SharedPreferences file named after the application id.
 * Until loadSettings runs, saves and clears do nothing and getData returns null.
 */
package com.gardato.arnavisensorconfigurator.service

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

object LocalStorageService {
    private var appLocalSettings: SharedPreferences? = null

    fun loadSettings(activity: Activity) {
        appLocalSettings = activity.getSharedPreferences(com.gardato.arnavisensorconfigurator.service.AppInfoService.applicationId, Context.MODE_PRIVATE)
    }

    fun saveData(key: String, value: String) {
        // apply updates memory at once and writes to disk in the background.
        appLocalSettings?.edit()?.putString(key, value)?.apply()
    }

    fun getData(key: String) : String? {
        return appLocalSettings?.getString(key, null)
    }

    fun clearData(key: String) {
        appLocalSettings?.edit()?.remove(key)?.apply()
    }
}
