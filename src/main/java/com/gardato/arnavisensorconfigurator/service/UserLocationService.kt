/*
 * Asks the fused location provider for high-accuracy updates, saves the first non-null fix into
 * the shared userLocation, then unregisters, so each call yields at most one fix. Until a fix
 * arrives, userLocation keeps its default UserLocation(), and each call registers a new callback.
 */
package com.gardato.arnavisensorconfigurator.service

import android.content.Context
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.gardato.arnavisensorconfigurator.data.UserLocation

object UserLocationService {

    /**
     *  Current user location
     */
    var userLocation: UserLocation = UserLocation()
        /**
         * Only the callback below writes this; other code only reads it.
         */
        private set

    /**
     * Requests user location
     */
    fun requestUserLocation(context: Context) {
        if (AppInfoService.isDebug) Log.i(AppInfoService.applicationId, "Requesting user location")

        val fusedLocationClient : FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
        val locationRequest = LocationRequest.create().apply {
            priority = Priority.PRIORITY_HIGH_ACCURACY
            interval = 10000 // milliseconds
            fastestInterval = 5000
        }

        val locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                // A result without a location is skipped and the callback stays registered for the
                // next update.
                if (locationResult.lastLocation == null) {
                    if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "User location is null")
                    return
                } else {
                    if (AppInfoService.isDebug) Log.i(AppInfoService.applicationId, "User location " + locationResult.lastLocation!!.latitude + "," + locationResult.lastLocation!!.longitude)
                    userLocation = UserLocation(locationResult.lastLocation!!.latitude, locationResult.lastLocation!!.longitude)
                    // Unregistering after the first valid fix stops the recurring updates.
                    fusedLocationClient.removeLocationUpdates(this)
                }
            }
        }

        // With a null looper, callbacks come on the calling thread's looper.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null)
    }

}
