// Stand-in for Google Play services' LocationServices, whose host app Robolectric lacks: only the
// members this app calls.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getGeofencingClient(context: Context) = GeofencingClient()
}
