/*
 * On a background thread, moves a task from its current sorted date to a new date by unlinking the
 * old date and linking a newly inserted date row. Control then passes to SwapTaskDatesDone on the
 * UI thread.
 */
package com.zaldarel.swifttask

import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.model.database.TaskDate
import com.zaldarel.swifttask.util.DateHelper
import java.util.Date
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class SwapTaskDatesAsync(private val presenter: TasksPresenter,
                                  private val task: Task,
                                  private val toDate: Date) : (AnkoAsyncContext<TasksPresenter>) -> Unit {

    override fun invoke(async: AnkoAsyncContext<TasksPresenter>) {
        // Requires task.sortedDate to be non-null; the old date is found by task id and its
        // database string form.
        val dateId = presenter.database.dateDao().getIdOfTaskDate(task.id, DateHelper.toDatabaseString(task.sortedDate!!))
        // Only the task-date link is deleted here; this code leaves the old date row itself
        // untouched.
        presenter.database.taskDateDao().deleteByDateId(dateId)

        val date = com.zaldarel.swifttask.model.database.Date()
        date.date = DateHelper.toDatabaseString(toDate)
        val newDateId = presenter.database.dateDao().insert(date)

        // insert returns a Long row id, which is narrowed to Int for the link.
        presenter.database.taskDateDao().insert(TaskDate(task.id, newDateId.toInt()))

        async.uiThread(SwapTaskDatesDone(presenter))
    }
}
