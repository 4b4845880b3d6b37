package com.zaldarel.swifttask

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Deletes one task by id off the main thread.
 */
internal class RemoveTaskBackground(
    val presenter: TasksPresenter,
    val taskId: Int
) : (AnkoAsyncContext<TasksPresenter>) -> Unit {

    override fun invoke(receiver: AnkoAsyncContext<TasksPresenter>) {
        presenter.database.taskDao().deleteTask(taskId)
        receiver.uiThread(RemoveTaskDone(this))
    }

}
