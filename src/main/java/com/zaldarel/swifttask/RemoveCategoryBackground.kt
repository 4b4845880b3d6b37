/*
 * Background step that looks up a category by exact name, deletes it and its task links, and then
 * always schedules RemoveCategoryDone on the UI thread.
 */
package com.zaldarel.swifttask

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class RemoveCategoryBackground(
    val presenter: TasksPresenter,
    val name: String
) : (AnkoAsyncContext<TasksPresenter>) -> Unit {

    override fun invoke(receiver: AnkoAsyncContext<TasksPresenter>) {
        // find category by name
        val categories = presenter.database.categoryDao().findByExactName(name)
        // An unknown name deletes nothing. If several categories share the name, only the first
        // match is removed.
        if (!categories.isEmpty()) {
            val category = categories[0]
            // delete category
            presenter.database.categoryDao().delete(category)
            // delete any task category associations
            presenter.database.taskCategoryDao().deleteByCategoryId(category.id!!)
        }

        receiver.uiThread(RemoveCategoryDone(this))
    }

}
