package com.zaldarel.swifttask

/**
 * UI-thread step that reloads the task list after background cleanup.
 */
class RefreshTasksAction(val presenter: TasksPresenter) : (TasksPresenter) -> Unit {
    override fun invoke(it: TasksPresenter) {
        presenter.refreshTasks()
    }
}
