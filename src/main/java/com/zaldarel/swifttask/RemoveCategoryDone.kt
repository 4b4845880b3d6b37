/*
 * UI-thread step that reloads the new-task dialog's category list if the dialog is open, so the
 * removed category drops out there, then refreshes the tasks.
 */
package com.zaldarel.swifttask

internal class RemoveCategoryDone(private val background: RemoveCategoryBackground) : (TasksPresenter) -> Unit {

    override fun invoke(it: TasksPresenter) {
        if(background.presenter.newTaskDialog.isShowing) {
            background.presenter.newTaskDialog.rerunLastCategoryListQuery()
        }
        // refresh the View showing our tasks
        background.presenter.refreshTasks()
    }
}
