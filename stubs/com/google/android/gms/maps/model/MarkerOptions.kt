// Stand-in for Google Play services' MarkerOptions and Marker, whose host app Robolectric lacks:
// only the members this app calls.
package com.google.android.gms.maps.model

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set

    fun position(latLng: LatLng): MarkerOptions {
        position = latLng
        return this
    }

    fun title(title: String?): MarkerOptions {
        this.title = title
        return this
    }
}

/**
 * A marker placed on a GoogleMap.
 */
class Marker internal constructor(val position: LatLng, val title: String?)
