/*
 * Background step that inserts a database location, then notifies the new-task dialog through
 * LocationAddedAction on the UI thread.
 */
package com.zaldarel.swifttask

import com.zaldarel.swifttask.model.database.Location
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class InsertLocationAction(val presenter: TasksPresenter, val dbLocation: Location) : (AnkoAsyncContext<TasksPresenter>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<TasksPresenter>) {
        presenter.database.locationDao().insert(dbLocation)
        it.uiThread(LocationAddedAction(presenter))
    }
}
