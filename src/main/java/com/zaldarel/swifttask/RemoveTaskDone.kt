package com.zaldarel.swifttask

/**
 * Main-thread step after a task delete; reloads the task list.
 */
internal class RemoveTaskDone(private val background: RemoveTaskBackground) : (TasksPresenter) -> Unit {

    override fun invoke(it: TasksPresenter) {
        // refresh the View showing our tasks
        background.presenter.refreshTasks()
    }
}
