package com.zaldarel.swifttask

/**
 * UI-thread step telling the new-task dialog that a location was added.
 */
class LocationAddedAction(private val presenter: TasksPresenter) : (TasksPresenter) -> Unit {
    override fun invoke(it: TasksPresenter) {
        presenter.newTaskDialog.onLocationAdded()
    }
}
