/*
 * Shows a list of category names where each row, inflated from category_list_item, carries a
 * colour swatch tinted with the matching entry of categoryColors. The two lists are read by the
 * same position, so categoryColors needs at least as many entries as categoryNames.
 */
package com.zaldarel.swifttask.view.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.zaldarel.swifttask.R

class CategoryAdapter(
    context: Context,
    private val categoryColors: List<String>,
    private val categoryNames: List<String>
) :
    ArrayAdapter<String>(context, 0, categoryNames) {

    operator fun get(i: Int): String {
        return categoryNames[i]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView =
            convertView ?: LayoutInflater.from(context).inflate(R.layout.category_list_item, parent, false)
        val img = rowView.findViewById<ImageView>(R.id.color1)
        img.visibility = View.VISIBLE
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so every
        // colour entry must be a valid colour string.
        img.setColorFilter(Color.parseColor(categoryColors[position]))
        val textView = rowView.findViewById<TextView>(android.R.id.text1)
        textView.text = categoryNames[position]
        return rowView
    }
}
