/*
 * Background step that builds a task from a stored id, then hands it to TaskAddedAction on the UI
 * thread, which ignores a null task.
 */
package com.zaldarel.swifttask

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class BuildTaskAction(val presenter: TasksPresenter, val id: Int) : (AnkoAsyncContext<TasksPresenter>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<TasksPresenter>) {
        var task = presenter.taskListFactory.buildTaskFromId(id)
        it.uiThread(TaskAddedAction(presenter, task))
    }
}
