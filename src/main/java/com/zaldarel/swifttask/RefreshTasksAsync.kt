/*
 * Builds the to-do and done task lists on a background thread, each ordered by the presenter's
 * current sorting mode, then passes both to the presenter's fragment updaters on the UI thread.
 * Only the fragment updates run on the main thread; the list queries stay in the Anko async block.
 */
package com.zaldarel.swifttask

import com.zaldarel.swifttask.model.TaskListFactory
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class RefreshTasksAsync(private val presenter: TasksPresenter) : (AnkoAsyncContext<TasksPresenter>) -> Unit {

    override fun invoke(async: AnkoAsyncContext<TasksPresenter>) {
        // Any sorting value other than the category and notification-date constants falls back to
        // creation-date order.
        val todoList = when (presenter.currSorting) {
            TasksPresenter.SORT_BY_CATEGORY -> /* Category sorting */ presenter.taskListFactory.sortedByCategory(TaskListFactory.TASKS_TODO)
            TasksPresenter.SORT_BY_NOTIFICATION_DATE -> /* Date sorting */ presenter.taskListFactory.sortedByDate(TaskListFactory.TASKS_TODO)
            else -> /* Creation date sorting */ presenter.taskListFactory.sortedByCreationDate(TaskListFactory.TASKS_TODO)
        }
        val doneList = when (presenter.currSorting) {
            TasksPresenter.SORT_BY_CATEGORY -> /* Category sorting */ presenter.taskListFactory.sortedByCategory(TaskListFactory.TASKS_DONE)
            TasksPresenter.SORT_BY_NOTIFICATION_DATE -> /* Date sorting */ presenter.taskListFactory.sortedByDate(TaskListFactory.TASKS_DONE)
            else -> /* Creation date sorting */ presenter.taskListFactory.sortedByCreationDate(TaskListFactory.TASKS_DONE)
        }

        // Both lists are finished before switching threads, so the UI block only delivers them.
        async.uiThread {
            // Hand the new lists to the fragments
            presenter.updateTodoFragment(todoList)
            presenter.updateDoneFragment(doneList)
        }
    }
}
