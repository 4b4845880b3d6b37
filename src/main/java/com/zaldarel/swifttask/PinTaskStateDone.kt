package com.zaldarel.swifttask

/**
 * Main-thread step after a pin change: reloads the task list, then the widgets.
 */
internal class PinTaskStateDone(private val background: PinTaskStateBackground) : (TasksPresenter) -> Unit {

    override fun invoke(it: TasksPresenter) {
        // refresh the View showing our tasks
        background.presenter.refreshTasks()
        background.presenter.updateWidgets()
    }
}
