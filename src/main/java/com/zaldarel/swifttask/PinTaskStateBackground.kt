/*
 * Background step that writes a task's pinned flag by its id, then schedules PinTaskStateDone on
 * the UI thread to refresh the task list and widgets.
 */
package com.zaldarel.swifttask

import com.zaldarel.swifttask.model.Task
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class PinTaskStateBackground(
    val presenter: TasksPresenter,
    val task: Task,
    val isPinned: Boolean
) : (AnkoAsyncContext<TasksPresenter>) -> Unit {

    override fun invoke(receiver: AnkoAsyncContext<TasksPresenter>) {
        presenter.database.taskDao().updateTaskPinnedStatus(task.id, isPinned)
        receiver.uiThread(PinTaskStateDone(this))
    }

}
