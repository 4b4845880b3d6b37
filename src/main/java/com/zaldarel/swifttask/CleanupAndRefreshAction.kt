/*
 * Background cleanup that removes old done tasks when autoremove is on, lets the data builder
 * clean the database, then refreshes tasks on the UI thread.
 */
package com.zaldarel.swifttask

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class CleanupAndRefreshAction(val presenter: TasksPresenter) : (AnkoAsyncContext<TasksPresenter>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<TasksPresenter>) {
        if (presenter.settings.isAutoremoveEnabled)
            presenter.database.taskDao().deleteAllOldDoneTasks()

        // This runs whether autoremove is enabled or not.
        presenter.dataBuilder.cleanDatabase()

        it.uiThread(RefreshTasksAction(presenter))
    }
}
