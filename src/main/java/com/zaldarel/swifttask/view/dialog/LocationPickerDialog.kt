package com.zaldarel.swifttask.view.dialog

import android.app.Dialog
import android.content.Context
import android.location.Criteria
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.widget.Button
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.zaldarel.swifttask.CreateEditTaskActivity
import com.zaldarel.swifttask.R
import com.zaldarel.swifttask.TasksPresenter

/**
 * Dialog embedding a fully interactive Google Map.
 * Enables the user to pick an exact location.
 *
 * @param activity Reference to the CreateEditTaskActivity to pass the result back
 * @param themeResId Id of the theme for the dialog
 * @param locationName The name of the location
 */
class LocationPickerDialog(
    val activity: CreateEditTaskActivity,
    themeResId: Int,
    var locationName: String
) : Dialog(activity, themeResId), OnMapReadyCallback {

    /**
     * Zoom level used when centering on the last known location.
     */
    val ZOOM = 14F
    var googleMap: GoogleMap? = null
    /**
     * Stays null until the map is tapped. It is set only in the map click listener, which is also
     * the only place that enables the select button.
     */
    var selectedLocation: LatLng? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_location_picker)

        findViewById<Button>(R.id.locationPickerCancel).setOnClickListener {
            dismiss()
        }

        findViewById<Button>(R.id.locationPickerSelect).setOnClickListener {
            // Pass new location to the parent activity
            activity.onAddLocation(locationName, selectedLocation!!)
        }

        // The map fragment is looked up in the activity's fragment manager, not the dialog's. The
        // cast throws if it is missing or of another type.
        val mapFragment =
            activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment

        mapFragment.getMapAsync(this)
    }

    /**
     * Runs on every show, as the dialog is reused: it names the place being picked and starts with
     * no point chosen.
     */
    override fun onStart() {
        super.onStart()
        selectedLocation = null
        googleMap?.clear()
        findViewById<Button>(R.id.locationPickerSelect).isEnabled = false

        // Display location info
        findViewById<TextView>(R.id.locationPickerInfo).text =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The location name is inserted before the HTML is parsed, so any markup in the
                // name is interpreted.
                Html.fromHtml(
                    context.getString(R.string.click_on_the_map, locationName),
                    Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                // Below API 24, only the one-argument overload exists.
                Html.fromHtml(context.getString(R.string.click_on_the_map, locationName))
            }
    }

    /**
     * Initialize the Google Map
     *
     * @param googleMap
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        // The map may be null, in which case no style, listener or zoom is applied.
        this.googleMap = googleMap

        if (this.googleMap != null) {
            setupMap()
        }
    }

    /**
     * Apply settings to the Google Map.
     * Checks for permissions to display current location
     * Handle click events.
     *
     */
    fun setupMap() {

        // Check if the user enabled the dark theme
        if (activity.settings!!.isDarkTheme)
            googleMap!!.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(
                    context,
                    R.raw.map_style
                )
            )

        // Click listener which handles picking the location
        googleMap!!.setOnMapClickListener {
            // Clearing first keeps at most one marker, the current selection, on the map.
            googleMap!!.clear()
            googleMap!!.addMarker(
                MarkerOptions()
                    .position(it)
                    .title(locationName)
            )

            // Save the selected location in the dialog object
            selectedLocation = it

            // Let the user click the select button
            findViewById<Button>(R.id.locationPickerSelect).isEnabled = true
        }

        // Runs after the click listener is set, so picking works even if permissions are still
        // being requested.
        zoomToCurrentLocation()

    }

    /**
     * Zooms the map to the current location of the user.
     * Checks if permissions are handed and requests them if needed.
     *
     */
    fun zoomToCurrentLocation() {
        // 4 is the request code for the location permissions
        if (activity.areLocationPermissionsGranted(
                context,
                TasksPresenter.LOCATION_REQUEST_PICKER_CURRENT_LOCATION_ZOOM
            )
        ) {
            // Reached only with permissions granted. Enabling the my-location layer without them
            // throws SecurityException.
            googleMap!!.isMyLocationEnabled = true

            val manager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val provider = manager.getBestProvider(Criteria(), true) ?: ""
            val location = manager.getLastKnownLocation(provider)

            // With no last known fix, the camera keeps its default position.
            if (location != null) {

                googleMap?.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(location.latitude, location.longitude), ZOOM
                    )
                )
            }

        } else {
            // Ask for permission if they are not granted
            activity.requestLocationPermissions(TasksPresenter.LOCATION_REQUEST_PICKER_CURRENT_LOCATION_ZOOM)
        }
    }
}
