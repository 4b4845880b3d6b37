/*
 * UI-thread step that refreshes the task list once the done tasks are deleted.
 */
package com.zaldarel.swifttask

internal class RemoveAllDoneTasksDone(private val background: RemoveAllDoneTasksBackground) : (TasksPresenter) -> Unit {

    override fun invoke(it: TasksPresenter) {
        background.presenter.refreshTasks()
    }

}
