package com.zaldarel.swifttask

import com.zaldarel.swifttask.util.DateHelper
import java.util.Date
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class TaskDoneAsync(private val presenter: TasksPresenter,
                             private val taskId: Int,
                             private val isDone: Boolean) : (AnkoAsyncContext<TasksPresenter>) -> Unit {

    /**
     * All three writes run off the UI thread and finish before the UI block, so the refresh reads
     * the new state.
     */
    override fun invoke(async: AnkoAsyncContext<TasksPresenter>) {
        // Update task doneStatus by id
        presenter.database.taskDao().updateTaskDoneStatus(taskId, isDone)

        // Update task pinStatus by id
        presenter.database.taskDao().updateTaskPinnedStatus(taskId, false)

        // Change time created
        presenter.database.taskDao().updateTimeCreated(taskId, DateHelper.toDatabaseString(Date()))

        async.uiThread {
            // Fetch latest tasks
            presenter.refreshTasks()

            // Marking done offers undo and drops geofences; marking undone brings them back. The
            // pin is cleared either way.
            if (isDone) {
                // Show undo snackbar
                presenter.showSnackbar(taskId)

                // Let's remove all geofences linked with this task
                presenter.removeGeofences(taskId)
            } else {
                // Let's restore all geofences linked with this task
                presenter.restoreGeofences(taskId)
            }

            // Widgets are updated in both branches.
            presenter.updateWidgets()
        }
    }
}
