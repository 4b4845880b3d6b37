// Stand-in for Google Play services' GoogleMap, whose host app Robolectric lacks: only the members
// this app calls. It keeps its markers, camera and style; the host delivers a tap by performClick.
package com.google.android.gms.maps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import org.json.JSONArray
import org.json.JSONException

class GoogleMap internal constructor(private val context: Context) {

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng)
    }

    private val markerList = ArrayList<Marker>()
    private var onMapClickListener: OnMapClickListener? = null

    /**
     * The markers on the map, oldest first.
     */
    val markers: List<Marker>
        get() = ArrayList(markerList)

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f)
        private set

    var mapStyle: MapStyleOptions? = null
        private set

    /**
     * Showing the device's location needs a location permission.
     */
    var isMyLocationEnabled = false
        set(enabled) {
            if (enabled && !hasLocationPermission()) {
                throw SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION")
            }
            field = enabled
        }

    /**
     * Takes a style of JSON array text; false leaves the style as it was.
     */
    fun setMapStyle(style: MapStyleOptions?): Boolean {
        if (style != null) {
            try {
                JSONArray(style.json)
            } catch (e: JSONException) {
                return false
            }
        }
        mapStyle = style
        return true
    }

    fun addMarker(options: MarkerOptions): Marker {
        val position = requireNotNull(options.position) { "latlng cannot be null - a position is required." }
        val marker = Marker(position, options.title)
        markerList.add(marker)
        return marker
    }

    /**
     * Removes every marker.
     */
    fun clear() {
        markerList.clear()
    }

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        onMapClickListener = listener
    }

    /**
     * Moves the camera; the animation ends at once.
     */
    fun animateCamera(update: CameraUpdate) {
        cameraPosition = CameraPosition(update.target, update.zoom)
    }

    /**
     * A tap on the map at latLng, as the host delivers it.
     */
    fun performClick(latLng: LatLng) {
        onMapClickListener?.onMapClick(latLng)
    }

    private fun hasLocationPermission() =
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
}
