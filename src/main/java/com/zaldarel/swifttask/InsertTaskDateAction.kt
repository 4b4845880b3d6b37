/*
 * Background step that attaches a date to a task by first storing the date as its own row and then
 * linking that row to the task, before refreshing on the UI thread.
 */
package com.zaldarel.swifttask

import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.model.database.TaskDate
import com.zaldarel.swifttask.util.DateHelper
import java.util.Date
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class InsertTaskDateAction(val presenter: TasksPresenter, val selectedDate: Date, val task: Task) : (AnkoAsyncContext<TasksPresenter>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<TasksPresenter>) {
        // Fully qualified because java.util.Date is imported under the same simple name.
        val date = com.zaldarel.swifttask.model.database.Date()
        date.date = DateHelper.toDatabaseString(selectedDate)
        val dbDateId = presenter.database.dateDao().insert(date)
        // The date insert must come first so its row id exists; that Long id is narrowed to Int
        // for the link row.
        val taskDate = TaskDate(task.id, dbDateId.toInt())
        presenter.database.taskDateDao().insert(taskDate)
        it.uiThread(RefreshAfterTaskDateAction(presenter))
    }
}
