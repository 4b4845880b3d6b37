package com.zaldarel.swifttask

/**
 * UI-thread step that reloads the task list after a task date insert.
 */
class RefreshAfterTaskDateAction(val presenter: TasksPresenter) : (TasksPresenter) -> Unit {
    override fun invoke(it: TasksPresenter) {
        presenter.refreshTasks()
    }
}
