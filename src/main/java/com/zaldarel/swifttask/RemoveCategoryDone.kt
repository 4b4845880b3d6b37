package com.zaldarel.swifttask

internal class RemoveCategoryDone(private val outer: RemoveCategoryBackground) : (TasksPresenter) -> Unit {

    override fun invoke(it: TasksPresenter) {
        // An open new-task dialog requeries its categories so the deleted one drops out.
        if(outer.presenter.newTaskDialog.isShowing) {
            outer.presenter.newTaskDialog.rerunLastCategoryListQuery()
        }
        // refresh the View showing our tasks
        outer.presenter.refreshTasks()
    }
}
