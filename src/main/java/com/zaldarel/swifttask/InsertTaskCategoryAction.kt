/*
 * Background step that inserts a task-category link row, then refreshes the task list on the UI
 * thread via RefreshAfterCategoryAction.
 */
package com.zaldarel.swifttask

import com.zaldarel.swifttask.model.database.TaskCategory
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class InsertTaskCategoryAction(val presenter: TasksPresenter, val taskCategory: TaskCategory) : (AnkoAsyncContext<TasksPresenter>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<TasksPresenter>) {
        presenter.database.taskCategoryDao().insert(taskCategory)
        it.uiThread(RefreshAfterCategoryAction(presenter))
    }
}
