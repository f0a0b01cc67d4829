/*
 * Turns Bluetooth state broadcasts and location-provider broadcasts into boolean callbacks. Each
 * value is forwarded only when it differs from the last one sent for that source. Bluetooth and
 * location each keep their own last value, and both start as null, so the first broadcast of each
 * kind always reaches its callback.
 */
package com.gardato.arnavisensorconfigurator.receiver

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import com.gardato.arnavisensorconfigurator.service.UtilsService

/**
 * Broadcast-приёмник событий смены состояния Bluetooth/Location.
 */
class BluetoothLocationReceiver(
    private val onBluetoothChanged: (Boolean) -> Unit,
    private val onLocationChanged: (Boolean) -> Unit
) : BroadcastReceiver() {

    private var lastBluetoothStatus: Boolean? = null
    private var lastLocationStatus: Boolean? = null

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                val state = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR
                )
                // Any state other than STATE_ON counts as disabled, including transitional states
                // and the ERROR default used when the extra is missing.
                val enabled = state == BluetoothAdapter.STATE_ON
                if (lastBluetoothStatus != enabled) {
                    lastBluetoothStatus = enabled
                    onBluetoothChanged(enabled)
                }
            }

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
