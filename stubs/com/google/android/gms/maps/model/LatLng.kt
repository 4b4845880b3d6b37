// Stand-in for Google Play services' LatLng, whose host app Robolectric lacks: only the members
// this app calls.
package com.google.android.gms.maps.model

/**
 * A point in degrees. Latitude is clamped to -90..90, longitude wrapped into -180..180.
 */
class LatLng(latitude: Double, longitude: Double) {
    val latitude = latitude.coerceIn(-90.0, 90.0)
    val longitude = if (longitude >= -180.0 && longitude < 180.0) longitude
        else ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0

    override fun equals(other: Any?) =
        other is LatLng && other.latitude == latitude && other.longitude == longitude

    override fun hashCode() = 31 * latitude.hashCode() + longitude.hashCode()

    override fun toString() = "lat/lng: ($latitude,$longitude)"
}
