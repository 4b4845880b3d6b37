package com.zaldarel.swifttask

/**
 * Main-thread step after the bulk delete; it only reloads the task list.
 */
internal class RemoveAllDoneTasksDone(private val outer: RemoveAllDoneTasksBackground) : (TasksPresenter) -> Unit {

    override fun invoke(it: TasksPresenter) {
        outer.presenter.refreshTasks()
    }

}
