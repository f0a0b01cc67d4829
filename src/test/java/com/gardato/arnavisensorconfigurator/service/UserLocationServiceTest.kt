/*
 * Checks under Robolectric that UserLocationService keeps the first GPS fix that arrives after
 * requestUserLocation and ignores any later one. The main looper is idled after each simulated fix
 * so that queued listener callbacks run before the next step.
 */
package com.gardato.arnavisensorconfigurator.service

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.gardato.arnavisensorconfigurator.data.UserLocation
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserLocationServiceTest {
    /**
     * Builds a GPS-provider Location stamped with the current wall-clock time.
     */
    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        time = System.currentTimeMillis()
    }

    @Test
    fun takesOneFixAndStops() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val locationManager = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        UserLocationService.requestUserLocation(context)
        locationManager.simulateLocation(fix(55.75, 37.62))
        // Without idling the main looper, the fix could still be queued when the assertion runs.
        shadowOf(Looper.getMainLooper()).idle()
        // A second, distant fix: if the service were still listening, userLocation would become
        // (10.0, 20.0) and the assertion would fail.
        locationManager.simulateLocation(fix(10.0, 20.0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(UserLocation(55.75, 37.62), UserLocationService.userLocation)
    }
}
