// Google Play services location stand-in: under Robolectric there is no Play services app to bind to, so this shadow
// of LocationServices hands out a fused location client that takes its fixes from Android's LocationManager (GPS),
// which Robolectric's ShadowLocationManager feeds (setProviderEnabled / simulateLocation). Only the members the app
// calls work. Registered in src/test/resources/robolectric.properties (shadows=...).
package com.gardato.arnavisensorconfigurator.stubs.location

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val listeners = HashMap<LocationCallback, LocationListener>()
            return Proxy.newProxyInstance(
                FusedLocationProviderClient::class.java.classLoader,
                arrayOf(FusedLocationProviderClient::class.java),
            ) { _, method, args ->
                when {
                    // requestLocationUpdates(LocationRequest, LocationCallback, Looper)
                    method.name == "requestLocationUpdates" && args[1] is LocationCallback -> {
                        val callback = args[1] as LocationCallback
                        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
                        listeners[callback] = listener
                        locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 0L, 0f, listener, args[2] as Looper? ?: Looper.getMainLooper(),
                        )
                        Tasks.forResult(null)
                    }
                    method.name == "removeLocationUpdates" && args[0] is LocationCallback -> {
                        listeners.remove(args[0])?.let { locationManager.removeUpdates(it) }
                        Tasks.forResult(null)
                    }
                    else -> throw UnsupportedOperationException("stand-in fused location client: ${method.name}")
                }
            } as FusedLocationProviderClient
        }
    }
}
