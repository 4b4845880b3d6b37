// Stand-in for Google Play services' geofencing client, whose host app Robolectric lacks: only the
// members this app calls. The geofences are kept per process, with the PendingIntent their events
// go to; the host sends an event by that PendingIntent (see GeofencingEvent).
package com.google.android.gms.location

import android.app.PendingIntent
import com.google.android.gms.tasks.Task

class GeofencingClient internal constructor() {

    /**
     * Watches the request's geofences; one with a request id already watched replaces it.
     */
    fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void?> {
        synchronized(watched) {
            request.geofences.forEach { watched[it.requestId] = Registration(it, pendingIntent) }
        }
        return Task(null)
    }

    fun removeGeofences(requestIds: List<String>): Task<Void?> {
        synchronized(watched) {
            requestIds.forEach { watched.remove(it) }
        }
        return Task(null)
    }

    /**
     * A watched geofence and the PendingIntent its events go to.
     */
    class Registration(val geofence: Geofence, val pendingIntent: PendingIntent)

    companion object {
        private val watched = LinkedHashMap<String, Registration>()

        /**
         * The geofences watched in this process, by request id.
         */
        val registrations: Map<String, Registration>
            get() = synchronized(watched) { LinkedHashMap(watched) }
    }
}
