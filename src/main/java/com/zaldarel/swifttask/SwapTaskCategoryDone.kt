package com.zaldarel.swifttask

internal class SwapTaskCategoryDone(private val background: SwapTaskCategoryBackground) : (TasksPresenter) -> Unit {

    /**
     * Main-thread step after the category swap; reloads the task list.
     */
    override fun invoke(it: TasksPresenter) {
        // refresh the View showing our tasks
        background.presenter.refreshTasks()
    }
}
