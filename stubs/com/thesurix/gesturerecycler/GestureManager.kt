// Stand-in for gesture-recycler's GestureManager, which no registry here serves: only the members
// this app calls. Drag and swipe are handed to androidx's ItemTouchHelper.
package com.thesurix.gesturerecycler

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Lets the rows of a RecyclerView with a GestureAdapter be dragged (after a long press) and
 * swiped, as far as each GestureViewHolder allows.
 */
class GestureManager private constructor(recyclerView: RecyclerView, longPressDragEnabled: Boolean) {

    private val callback = GestureCallback(recyclerView, longPressDragEnabled)

    init {
        ItemTouchHelper(callback).attachToRecyclerView(recyclerView)
    }

    fun setLongPressDragEnabled(enabled: Boolean) {
        callback.longPressDragEnabled = enabled
    }

    class Builder(private val recyclerView: RecyclerView) {
        private var longPressDragEnabled = false

        fun setLongPressDragEnabled(enabled: Boolean): Builder {
            longPressDragEnabled = enabled
            return this
        }

        fun build() = GestureManager(recyclerView, longPressDragEnabled)
    }

    /**
     * Moves the adapter's item with each drag step and reports the whole move when the row is
     * dropped; a swiped row is removed and reported at once.
     */
    private class GestureCallback(
        private val recyclerView: RecyclerView,
        var longPressDragEnabled: Boolean
    ) : ItemTouchHelper.Callback() {

        private var dragFrom = RecyclerView.NO_POSITION

        private val adapter: GestureAdapter<*, *>?
            get() = recyclerView.adapter as? GestureAdapter<*, *>

        override fun isLongPressDragEnabled() = longPressDragEnabled

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            val holder = viewHolder as? GestureViewHolder ?: return 0
            val dragFlags = if (holder.canDrag()) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0
            val swipeFlags = if (holder.canSwipe()) ItemTouchHelper.START or ItemTouchHelper.END else 0
            return makeMovementFlags(dragFlags, swipeFlags)
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                dragFrom = viewHolder.adapterPosition
            }
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition
            val adapter = this.adapter
            if (adapter == null || from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
                return false
            }
            adapter.moveItem(from, to)
            return true
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            val from = dragFrom
            dragFrom = RecyclerView.NO_POSITION
            val to = viewHolder.adapterPosition
            if (from != RecyclerView.NO_POSITION && to != RecyclerView.NO_POSITION && from != to) {
                adapter?.reportReorder(from, to)
            }
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            val position = viewHolder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                adapter?.removeItem(position)
            }
        }
    }
}
