// Stand-in for Google Play services' fused location provider, which needs Google Play services on
// a device. Only the members that the app calls, backed by android.location.LocationManager (whose
// Robolectric shadow can be fed fixes). See the README.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}
