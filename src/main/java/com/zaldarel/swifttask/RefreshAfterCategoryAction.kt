package com.zaldarel.swifttask

/**
 * UI-thread step that reloads the task list after a category link insert.
 */
class RefreshAfterCategoryAction(val presenter: TasksPresenter) : (TasksPresenter) -> Unit {
    override fun invoke(it: TasksPresenter) {
        presenter.refreshTasks()
    }
}
