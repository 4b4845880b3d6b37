/*
 * Undo handler for the floating snackbar: it hides the snackbar at once, marks the task as not
 * done on a background thread, then refreshes the task lists on the UI thread.
 */
package com.zaldarel.swifttask

import android.view.View
import android.widget.FrameLayout
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

internal class ShowSnackbarClickListener(private val presenter: TasksPresenter,
                                         private val floatingSnackbar: FrameLayout,
                                         private val taskId: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Hide undo snackbar
        floatingSnackbar.visibility = View.GONE

        presenter.doAsync {
            // Restore task doneStatus by id
            presenter.database.taskDao().updateTaskDoneStatus(taskId, false)

            uiThread {
                // The refresh runs only after the write, so the reloaded lists show the task as
                // to-do again.
                presenter.refreshTasks()
            }
        }
    }
}
