package com.zaldarel.swifttask.model.builder

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.zaldarel.swifttask.model.Location
import com.zaldarel.swifttask.receiver.GeofenceReceiver

class GeofenceBuilder(context: Context) {
    /**
     * Provides access to the Geofencing API.
     */
    private val geofencingClient: GeofencingClient = LocationServices.getGeofencingClient(context)

    /**
     * Registers an entering geofence around each of the given locations.
     */
    fun requestGeofences(context: Context, locations: Collection<Location>) {
        // GeofencingRequest.Builder refuses to build with no geofences, so an empty collection is
        // skipped.
        if (locations.isEmpty()) return
        // Create Geofences for all Locations
        val geofenceList = ArrayList<Geofence>(locations.size).apply {
            locations.forEach { location ->
                val splittedLatLong = location.latlng?.split(",")
                val lat = splittedLatLong!![0].toDouble()
                val long = splittedLatLong[1].toDouble()
                add(
                    Geofence.Builder()
                        .setRequestId(location.id.toString())   // Set the request ID, string to identify the geofence.
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)   // Set the expiration duration of the geofence.
                        .setCircularRegion(lat, long, GEOFENCE_DISTANCE)    // Set the circular region of this geofence.
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER) // Set the transition types of interest.
                        .build()
                )
            }
        }
        val geofencingRequest = GeofencingRequest.Builder().apply {
            // Trigger a notification if the user already in the geofence
            setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            // Add the geofences to be monitored by geofencing service.
            addGeofences(geofenceList)
        }.build()
        val geofencePendingIntent : PendingIntent by lazy {
            val intent = Intent(context, GeofenceReceiver::class.java)
            // Request code 0 makes every call share one pending intent; the receiver tells
            // locations apart by the triggering geofence's request id.
            PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // Registration completes asynchronously and its outcome is only logged; this method
        // returns before it is known.
        geofencingClient.addGeofences(geofencingRequest, geofencePendingIntent)?.run {
            addOnFailureListener {
                // log error
                Log.d("CreateEditTaskActivity", "Geofence request failed")
            }
            addOnSuccessListener {
                // log success
                Log.d("CreateEditTaskActivity", "Geofence request successful")
            }
        }
    }

    fun removeGeofences(locationIds: List<String>) {
        geofencingClient.removeGeofences(locationIds)
    }

    companion object {
        /**
         * The distance from the defined location where we should be done matching the tasks
         */
        const val GEOFENCE_DISTANCE = 100F
    }
}
