package com.zaldarel.swifttask.view.adapter.callback

import androidx.recyclerview.widget.DiffUtil

import com.zaldarel.swifttask.model.Task

/**
 * Utility class to enable the use of DiffUtil for the RecyclerView.
 *
 * @param oldData List of the previous items
 * @param newData List of the new items which need to be displayed
 */
class TaskDiffCallback(
    val oldData: List<Task>,
    val newData: List<Task>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldData.size
    }

    override fun getNewListSize(): Int {
        return newData.size
    }

    /**
     * Checks if the same objects are in both lists. Distinguish between placeholder and real tasks.
     * Placeholder tasks are compared by their name instead of their ID.
     *
     * @param oldItemPosition Position in the previous list
     * @param newItemPosition Position in the new list
     * @return If objects are the same
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldData[oldItemPosition]
        val newItem = newData[newItemPosition]

        // A placeholder and a real task are never the same item, so switching between them is
        // handled as a removal plus an insertion.
        return if (oldItem.isPlaceholder && newItem.isPlaceholder) {
            oldItem.name == newItem.name
        } else if (!oldItem.isPlaceholder && !newItem.isPlaceholder) {
            oldItem.id == newItem.id
        } else false
    }

    /**
     * Checks if the same objects have the same content. Distinguish between placeholder and real
     * tasks because we need to compare their attributes.
     *
     * @param oldItemPosition Position in the previous list
     * @param newItemPosition Position in the new list
     * @return If the contents of the objects are the same
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldData[oldItemPosition]
        val newItem = newData[newItemPosition]

        // A placeholder with neither sortedCategory nor sortedDate never counts as unchanged, so
        // it is always rebound.
        return if (oldItem.isPlaceholder && newItem.isPlaceholder) {
            // The category is checked first, so sortedDate is ignored whenever the old placeholder
            // has a category.
            if (oldItem.sortedCategory != null) {
                oldItem.sortedCategory?.name == newItem.sortedCategory?.name
                        && oldItem.sortedCategory?.color == newItem.sortedCategory?.color
                        && oldItem.sortedCategory?.id == newItem.sortedCategory?.id
            } else if (oldItem.sortedDate != null) {
                oldItem.sortedDate == newItem.sortedDate
            } else false

        } else if (!oldItem.isPlaceholder && !newItem.isPlaceholder) {
            // Real tasks rely on Task's own equality, so every field it compares triggers a
            // rebind; their row takes its colour from the sorted category, which Task's equality
            // leaves out.
            oldItem == newItem && oldItem.sortedCategory?.color == newItem.sortedCategory?.color
        } else false
    }
}
