// Stand-in for Google Play services' MapStyleOptions, whose host app Robolectric lacks: only the
// members this app calls.
package com.google.android.gms.maps.model

import android.content.Context

/**
 * A map style as JSON text.
 */
class MapStyleOptions(val json: String) {
    companion object {
        /**
         * Reads the style from a raw resource.
         */
        @JvmStatic
        fun loadRawResourceStyle(context: Context, resourceId: Int) =
            MapStyleOptions(context.resources.openRawResource(resourceId).bufferedReader().use { it.readText() })
    }
}
