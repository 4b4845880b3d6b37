/*
 * Background step that moves a task from its sortedCategory to toCategory by deleting one link row
 * and inserting another, then schedules SwapTaskCategoryDone on the UI thread.
 */
package com.zaldarel.swifttask

import com.zaldarel.swifttask.model.Category
import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.model.database.TaskCategory
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class SwapTaskCategoryBackground(
    val presenter: TasksPresenter,
    val task: Task,
    val toCategory: Category
) : (AnkoAsyncContext<TasksPresenter>) -> Unit {

    /**
     * The delete runs before the insert. Both need non-null ids, and the task's other category
     * links are left alone.
     */
    override fun invoke(receiver: AnkoAsyncContext<TasksPresenter>) {
        // remove old category association
        presenter.database.taskCategoryDao().deleteByIds(task.id, task.sortedCategory!!.id!!)

        // add new category association
        presenter.database.taskCategoryDao()
            .insert(TaskCategory(task.id, toCategory.id!!))

        receiver.uiThread(SwapTaskCategoryDone(this))
    }

}
