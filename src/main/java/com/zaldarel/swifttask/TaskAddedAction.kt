/*
 * UI-thread step after a task is built: a null task is ignored; otherwise geofences are set for
 * its locations, if any, and then the task is pinned or the list and widgets are refreshed.
 */
package com.zaldarel.swifttask

import com.zaldarel.swifttask.model.Task

class TaskAddedAction(private val presenter: TasksPresenter, private val task: Task?) : (TasksPresenter) -> Unit {
    override fun invoke(it: TasksPresenter) {
        if (task != null) {
            if (task.locations.isNotEmpty())
                presenter.setupLocationsGeofences(task.locations)
            // With auto-pin on, this method neither refreshes nor updates widgets itself; it only
            // asks the presenter to pin the task.
            if (presenter.settings.isAutoPinEnabled)
                presenter.onPinTaskStateChanged(task, true)
            else {
                presenter.refreshTasks()
                presenter.updateWidgets()
            }
        }
    }
}
