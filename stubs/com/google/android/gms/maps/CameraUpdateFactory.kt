// Stand-in for Google Play services' CameraUpdateFactory, whose host app Robolectric lacks: only
// the members this app calls.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

/**
 * Where a camera move ends.
 */
class CameraUpdate internal constructor(internal val target: LatLng, internal val zoom: Float)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}
