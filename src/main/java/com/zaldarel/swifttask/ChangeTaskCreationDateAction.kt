/*
 * Background step that writes a new creation-time string for a task, then refreshes the task list
 * on the UI thread.
 */
package com.zaldarel.swifttask

import com.zaldarel.swifttask.model.Task
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class ChangeTaskCreationDateAction(val presenter: TasksPresenter, val task: Task, val timeCreatedString: String) : (AnkoAsyncContext<TasksPresenter>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<TasksPresenter>) {
        // Only the task's id is used, and the Task object passed in is not changed here.
        presenter.database.taskDao().updateTimeCreated(task.id, timeCreatedString)
        it.uiThread(RefreshAfterCreationDateAction(presenter))
    }
}
