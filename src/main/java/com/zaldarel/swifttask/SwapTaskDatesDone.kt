package com.zaldarel.swifttask

/**
 * Main-thread step after dates are swapped; reloads the task list through the stored presenter.
 */
internal class SwapTaskDatesDone(private val presenter: TasksPresenter) : (TasksPresenter) -> Unit {

    override fun invoke(it: TasksPresenter) {
        // refresh the View showing our tasks
        presenter.refreshTasks()
    }

}
