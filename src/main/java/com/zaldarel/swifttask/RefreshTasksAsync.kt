package com.zaldarel.swifttask

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class RefreshTasksAsync(private val presenter: TasksPresenter) : (AnkoAsyncContext<TasksPresenter>) -> Unit {

    override fun invoke(async: AnkoAsyncContext<TasksPresenter>) {
        val todoList = when (presenter.currSorting) {
            0 -> /* Category sorting */ presenter.taskListFactory.sortedByCategory(0)
            1 -> /* Date sorting */ presenter.taskListFactory.sortedByDate(0)
            else -> /* Creation date sorting */ presenter.taskListFactory.sortedByCreationDate(0)
        }
        val doneList = when (presenter.currSorting) {
            0 -> /* Category sorting */ presenter.taskListFactory.sortedByCategory(1)
            1 -> /* Date sorting */ presenter.taskListFactory.sortedByDate(1)
            else -> /* Creation date sorting */ presenter.taskListFactory.sortedByCreationDate(1)
        }

        // Both lists are built off the UI thread; only the handoff to the fragments runs on it.
        async.uiThread {
            // Hand the new lists to the fragments
            presenter.updateTodoFragment(todoList)
            presenter.updateDoneFragment(doneList)
        }
    }
}
