// Stand-in for Google Play services (see LocationServices.kt): fixes come from the GPS provider
// of android.location.LocationManager.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task

@SuppressLint("MissingPermission")
class FusedLocationProviderClient(private val context: Context) {

    private val locationManager = context.getSystemService(LocationManager::class.java)
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        listeners[callback] = listener
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, listener, looper
        )
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    }

    /** The cancellation token is not used: the app passes none. */
    fun getCurrentLocation(priority: Int, cancellationToken: Any?): Task<Location?> {
        val task = Task<Location?>()
        // The priority argument is ignored and only the GPS provider is asked, unlike the Play
        // services client, which chooses its sources by priority.
        locationManager.getCurrentLocation(
            LocationManager.GPS_PROVIDER, null, context.mainExecutor, task::setResult
        )
        return task
    }
}
