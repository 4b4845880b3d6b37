/*
 * UI-thread step that puts the reloaded task, which may be null, into the details dialog and then
 * refreshes the task list.
 */
package com.zaldarel.swifttask

import com.zaldarel.swifttask.model.Task

internal class ChangeTaskIconDone(private val background: ChangeTaskIconBackground, private val task: Task?) : (TasksPresenter) -> Unit {

    override fun invoke(it: TasksPresenter) {
        background.presenter.taskDetailsDialog.task = task
        background.presenter.refreshTasks()
    }
}
