// Stand-in for Google Play services' Geofence, whose host app Robolectric lacks: only the members
// this app calls.
package com.google.android.gms.location

/**
 * A circular region the host watches, named by the app's request id.
 */
interface Geofence {
    val requestId: String

    companion object {
        const val GEOFENCE_TRANSITION_ENTER = 1
        const val NEVER_EXPIRE = -1L
    }

    class Builder {
        private var requestId: String? = null
        private var latitude = 0.0
        private var longitude = 0.0
        private var radius = 0f
        private var hasRegion = false
        /**
         * Defaults to never expiring, so build() accepts a geofence whose expiration was never
         * set, whereas Play services' builder requires setExpirationDuration and throws without
         * it.
         */
        private var expirationDuration = NEVER_EXPIRE
        private var transitionTypes = 0

        fun setRequestId(requestId: String): Builder {
            this.requestId = requestId
            return this
        }

        fun setExpirationDuration(durationMillis: Long): Builder {
            expirationDuration = durationMillis
            return this
        }

        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float): Builder {
            this.latitude = latitude
            this.longitude = longitude
            this.radius = radius
            hasRegion = true
            return this
        }

        fun setTransitionTypes(transitionTypes: Int): Builder {
            this.transitionTypes = transitionTypes
            return this
        }

        fun build(): Geofence {
            val id = requireNotNull(requestId) { "Request ID not set." }
            require(hasRegion) { "Geofence region not set." }
            require(transitionTypes != 0) { "Transition types not set." }
            return CircularGeofence(id, latitude, longitude, radius, expirationDuration, transitionTypes)
        }
    }
}

class CircularGeofence internal constructor(
    override val requestId: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Float,
    val expirationDuration: Long,
    val transitionTypes: Int
) : Geofence
