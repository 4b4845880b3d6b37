/*
 * Background step that deletes every task the DAO treats as done, then schedules
 * RemoveAllDoneTasksDone on the UI thread to refresh the list.
 */
package com.zaldarel.swifttask

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class RemoveAllDoneTasksBackground(
    val presenter: TasksPresenter
) : (AnkoAsyncContext<TasksPresenter>) -> Unit {

    override fun invoke(receiver: AnkoAsyncContext<TasksPresenter>) {
        presenter.database.taskDao().deleteAllDoneTasks()
        receiver.uiThread(RemoveAllDoneTasksDone(this))
    }

}
