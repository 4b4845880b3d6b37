/*
 * Background step that finds the date row matching a task's sortedDate, deletes it and its task
 * links, reloads the task, and passes it to RemoveTaskDateDone.
 */
package com.zaldarel.swifttask

import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.util.DateHelper
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class RemoveTaskDateBackground(
    val presenter: TasksPresenter,
    val task: Task
) : (AnkoAsyncContext<TasksPresenter>) -> Unit {

    override fun invoke(receiver: AnkoAsyncContext<TasksPresenter>) {
        // The date is converted with DateHelper.toDatabaseString so it matches the stored form.
        // sortedDate must be non-null here.
        val dateId = presenter.database.dateDao().getIdOfTaskDate(task.id, DateHelper.toDatabaseString(task.sortedDate!!))
        presenter.database.dateDao().deleteById(dateId)
        presenter.database.taskDateDao().deleteByDateId(dateId)
        val updatedTask = presenter.taskListFactory.buildTaskFromId(task.id)
        receiver.uiThread(RemoveTaskDateDone(this, updatedTask))
    }

}
