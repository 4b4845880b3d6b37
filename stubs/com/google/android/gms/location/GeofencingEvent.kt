// Stand-in for Google Play services' GeofencingEvent, whose host app Robolectric lacks: only the
// members this app calls. The host's intent carries the extras named below.
package com.google.android.gms.location

import android.content.Intent

class GeofencingEvent private constructor(
    val errorCode: Int,
    val geofenceTransition: Int,
    val triggeringGeofences: List<Geofence>
) {

    fun hasError() = errorCode != NO_ERROR

    companion object {
        /** Int; an error code, or absent when there is no error. */
        const val EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE"
        /** Int; the transition, e.g. Geofence.GEOFENCE_TRANSITION_ENTER. */
        const val EXTRA_GEOFENCE_TRANSITION = "com.google.android.gms.location.EXTRA_GEOFENCE_TRANSITION"
        /** String ArrayList; the request ids of the geofences that triggered. */
        const val EXTRA_TRIGGERING_REQUEST_IDS = "com.google.android.gms.location.EXTRA_TRIGGERING_REQUEST_IDS"

        private const val NO_ERROR = -1

        /**
         * Reads the event from the host's intent. A triggering id is given as the geofence watched
         * under it, or as a geofence with just that id.
         */
        @JvmStatic
        fun fromIntent(intent: Intent?): GeofencingEvent {
            val registrations = GeofencingClient.registrations
            val geofences = intent?.getStringArrayListExtra(EXTRA_TRIGGERING_REQUEST_IDS).orEmpty().map { id ->
                registrations[id]?.geofence ?: object : Geofence {
                    override val requestId = id
                }
            }
            return GeofencingEvent(
                intent?.getIntExtra(EXTRA_ERROR_CODE, NO_ERROR) ?: NO_ERROR,
                intent?.getIntExtra(EXTRA_GEOFENCE_TRANSITION, -1) ?: -1,
                geofences
            )
        }
    }
}
