package com.zaldarel.swifttask

import com.zaldarel.swifttask.model.Task

/**
 * Main-thread half: shows the rebuilt task in the details dialog, then reloads the list.
 */
internal class ChangeTaskIconDone(private val outer: ChangeTaskIconBackground, private val task: Task?) : (TasksPresenter) -> Unit {

    override fun invoke(it: TasksPresenter) {
        outer.presenter.taskDetailsDialog.task = task
        outer.presenter.refreshTasks()
    }
}
