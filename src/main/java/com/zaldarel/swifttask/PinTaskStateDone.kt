package com.zaldarel.swifttask

/**
 * Main-thread step after a pin change: reloads the task list, then the widgets.
 */
internal class PinTaskStateDone(private val outer: PinTaskStateBackground) : (TasksPresenter) -> Unit {

    override fun invoke(it: TasksPresenter) {
        // refresh the View showing our tasks
        outer.presenter.refreshTasks()
        outer.presenter.updateWidgets()
    }
}
