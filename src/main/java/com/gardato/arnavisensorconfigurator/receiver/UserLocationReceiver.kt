/*
 * Reports location on/off changes to a callback. On each providers-changed broadcast it queries
 * the current location status and forwards it only if it differs from the last value sent. The
 * cached status starts as null, so the first broadcast always triggers the callback.
 */
package com.gardato.arnavisensorconfigurator.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import com.gardato.arnavisensorconfigurator.service.UtilsService

/**
 * Broadcast-приёмник смены статуса гео.
 */
class UserLocationReceiver(
    private val onLocationChanged: (Boolean) -> Unit
) : BroadcastReceiver() {

    private var lastLocationStatus: Boolean? = null

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            LocationManager.PROVIDERS_CHANGED_ACTION -> {
                val isEnabled = UtilsService.isLocationEnabled(context)
                if (lastLocationStatus != isEnabled) {
                    lastLocationStatus = isEnabled
                    onLocationChanged(isEnabled)
                }
            }
        }
    }
}
