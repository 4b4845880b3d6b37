// Stand-in for Google Play services' CameraPosition, whose host app Robolectric lacks: only what
// GoogleMap keeps of its camera.
package com.google.android.gms.maps.model

class CameraPosition(val target: LatLng, val zoom: Float)
