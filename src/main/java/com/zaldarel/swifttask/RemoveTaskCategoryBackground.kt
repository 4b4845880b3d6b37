/*
 * Background step that unlinks a task from its sortedCategory, reloads the task, and hands the
 * result to RemoveTaskCategoryDone on the UI thread.
 */
package com.zaldarel.swifttask

import com.zaldarel.swifttask.model.Task
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class RemoveTaskCategoryBackground(
    val presenter: TasksPresenter,
    val task: Task
) : (AnkoAsyncContext<TasksPresenter>) -> Unit {

    override fun invoke(receiver: AnkoAsyncContext<TasksPresenter>) {
        // The task's sortedCategory and its id must be non-null, or !! throws.
        presenter.database.taskCategoryDao().deleteByIds(task.id, task.sortedCategory!!.id!!)
        val updatedTask = presenter.taskListFactory.buildTaskFromId(task.id)
        receiver.uiThread(RemoveTaskCategoryDone(this, updatedTask))
    }

}
