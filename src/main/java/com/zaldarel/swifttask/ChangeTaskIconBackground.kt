/*
 * Background step that saves a task's new icon, reloads the task from the database, and passes it
 * to ChangeTaskIconDone on the UI thread.
 */
package com.zaldarel.swifttask

import com.zaldarel.swifttask.model.TaskListFactory
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class ChangeTaskIconBackground(
    val presenter: TasksPresenter,
    val taskId: Int,
    val iconName: String
) : (AnkoAsyncContext<TasksPresenter>) -> Unit {

    override fun invoke(receiver: AnkoAsyncContext<TasksPresenter>) {
        presenter.database.taskDao().updateTaskIcon(taskId, iconName)
        // The task is rebuilt after the update, so the result already carries the new icon.
        val task = TaskListFactory().buildTaskFromId(taskId);
        receiver.uiThread(ChangeTaskIconDone(this, task))
    }

}
