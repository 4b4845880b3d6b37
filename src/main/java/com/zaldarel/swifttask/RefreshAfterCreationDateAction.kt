package com.zaldarel.swifttask

/**
 * UI-thread step that reloads the task list after a creation-date change.
 */
class RefreshAfterCreationDateAction(val presenter: TasksPresenter) : (TasksPresenter) -> Unit {
    override fun invoke(it: TasksPresenter) {
        presenter.refreshTasks()
    }
}
