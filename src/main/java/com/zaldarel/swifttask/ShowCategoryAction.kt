/*
 * UI-thread step that sets the category shown by the category details dialog, then refreshes the
 * task list.
 */
package com.zaldarel.swifttask

import com.zaldarel.swifttask.model.Category

class ShowCategoryAction(val presenter: TasksPresenter, val category: Category) : (TasksPresenter) -> Unit {
    override fun invoke(it: TasksPresenter) {
        presenter.categoryDetailsDialog.category = category
        presenter.refreshTasks()
    }
}
