// Stand-in for Google Play services' GeofencingRequest, whose host app Robolectric lacks: only the
// members this app calls.
package com.google.android.gms.location

/**
 * Builder gathers geofences and a trigger; build() copies them, refusing an empty list.
 */
class GeofencingRequest private constructor(val geofences: List<Geofence>, val initialTrigger: Int) {

    companion object {
        const val INITIAL_TRIGGER_ENTER = 1
    }

    class Builder {
        private val geofences = ArrayList<Geofence>()
        private var initialTrigger = INITIAL_TRIGGER_ENTER

        fun setInitialTrigger(initialTrigger: Int): Builder {
            this.initialTrigger = initialTrigger
            return this
        }

        fun addGeofences(geofences: List<Geofence>): Builder {
            this.geofences.addAll(geofences)
            return this
        }

        fun build(): GeofencingRequest {
            require(geofences.isNotEmpty()) { "No geofence has been added to this request." }
            return GeofencingRequest(ArrayList(geofences), initialTrigger)
        }
    }
}
