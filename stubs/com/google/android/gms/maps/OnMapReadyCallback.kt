// Stand-in for Google Play services' OnMapReadyCallback, whose host app Robolectric lacks: only
// the members this app calls.
package com.google.android.gms.maps

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap?)
}
