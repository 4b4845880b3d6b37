/*
 * Clears a task's pinned flag on a background thread, then refreshes the task lists and the
 * widgets on the UI thread so both show the change.
 */
package com.zaldarel.swifttask

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class TaskPinClearedAsync(private val presenter: TasksPresenter,
                                   private val taskId: Int) : (AnkoAsyncContext<TasksPresenter>) -> Unit {

    override fun invoke(async: AnkoAsyncContext<TasksPresenter>) {
        presenter.database.taskDao().updateTaskPinnedStatus(taskId, false)

        async.uiThread {
            presenter.refreshTasks()
            presenter.updateWidgets()
        }
    }
}
