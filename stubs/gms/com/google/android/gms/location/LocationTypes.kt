// Stand-in for Google Play services (see LocationServices.kt): the request, callback and result
// types that the app uses.
package com.google.android.gms.location

import android.location.Location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(val intervalMillis: Long) {
    class Builder(priority: Int, private val intervalMillis: Long) {
        fun build() = LocationRequest(intervalMillis)
    }
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class LocationResult(val lastLocation: Location?)
