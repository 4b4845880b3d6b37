// Stand-in for gesture-recycler's GestureAdapter, which no registry here serves: only the members
// this app calls.
package com.thesurix.gesturerecycler

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections

/**
 * An adapter over its own copy of a list. GestureManager reorders and removes items through it,
 * and each finished drag or swipe is reported to the OnDataChangeListener.
 */
abstract class GestureAdapter<T, VH : GestureViewHolder> : RecyclerView.Adapter<VH>() {

    interface OnDataChangeListener<T> {
        fun onItemRemoved(item: T, position: Int)

        fun onItemReorder(item: T, fromPos: Int, toPos: Int)
    }

    private var items: MutableList<T> = ArrayList()
    private var dataChangeListener: OnDataChangeListener<T>? = null

    /**
     * The items in the order shown.
     */
    val data: List<T>
        get() = items

    fun setData(list: List<T>) {
        items = ArrayList(list)
        notifyDataSetChanged()
    }

    /**
     * Replaces the items and tells the list only what diffCallback finds changed.
     */
    fun setData(list: List<T>, diffCallback: DiffUtil.Callback) {
        val diff = DiffUtil.calculateDiff(diffCallback)
        items = ArrayList(list)
        diff.dispatchUpdatesTo(this)
    }

    fun setDataChangeListener(listener: OnDataChangeListener<T>?) {
        dataChangeListener = listener
    }

    fun getItem(position: Int): T = items[position]

    override fun getItemCount() = items.size

    /**
     * Swaps two items and their rows.
     */
    fun swap(first: Int, second: Int) {
        Collections.swap(items, first, second)
        notifyItemMoved(first, second)
        if (Math.abs(first - second) > 1) {
            notifyItemMoved(if (second > first) second - 1 else second + 1, first)
        }
    }

    internal fun moveItem(from: Int, to: Int) {
        items.add(to, items.removeAt(from))
        notifyItemMoved(from, to)
    }

    internal fun reportReorder(from: Int, to: Int) {
        dataChangeListener?.onItemReorder(items[to], from, to)
    }

    internal fun removeItem(position: Int) {
        val item = items.removeAt(position)
        notifyItemRemoved(position)
        dataChangeListener?.onItemRemoved(item, position)
    }
}
