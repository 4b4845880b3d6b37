/*
 * Shows location names as list rows with a marker icon beside each name that has a non-null entry
 * in locationLatLng. The two lists are read by the same position, so locationLatLng must be at
 * least as long as locationNames.
 */
package com.zaldarel.swifttask.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.zaldarel.swifttask.R

class LocationAdapter(context: Context, private val locationLatLng: List<String?>, private val locationNames: List<String>) :
    ArrayAdapter<String>(context, 0, locationNames) {

    operator fun get(i: Int): String {
        return locationNames[i]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if(view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.location_list_item, parent, false)
        }
        val marker = view!!.findViewById<ImageView>(R.id.marker1)
        // A null coordinate hides the marker with INVISIBLE rather than GONE, so the text stays
        // aligned on every row.
        marker.visibility = if(locationLatLng[position] == null) View.INVISIBLE else View.VISIBLE
        val text = view.findViewById<TextView>(android.R.id.text1)
        text.text = locationNames[position]

        return view
    }
}
