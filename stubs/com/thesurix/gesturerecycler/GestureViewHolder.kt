// Stand-in for gesture-recycler's GestureViewHolder, which no registry here serves: only the
// members this app calls.
package com.thesurix.gesturerecycler

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A row that says whether it may be dragged and whether it may be swiped away.
 */
abstract class GestureViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun canDrag(): Boolean

    abstract fun canSwipe(): Boolean
}
