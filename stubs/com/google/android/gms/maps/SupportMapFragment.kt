// Stand-in for Google Play services' SupportMapFragment, whose host app Robolectric lacks: only the
// members this app calls. It can be declared in a layout and found by findFragmentById.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

/**
 * Holds one GoogleMap, made when the fragment is created.
 */
class SupportMapFragment : Fragment() {

    private var map: GoogleMap? = null
    private val waiting = ArrayList<OnMapReadyCallback>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        map = GoogleMap(requireContext())
        waiting.forEach { handOver(it) }
        waiting.clear()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    /**
     * Hands the map to the callback on the main thread, once the fragment is created.
     */
    fun getMapAsync(callback: OnMapReadyCallback) {
        if (map == null) waiting.add(callback) else handOver(callback)
    }

    private fun handOver(callback: OnMapReadyCallback) {
        val map = map
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}
