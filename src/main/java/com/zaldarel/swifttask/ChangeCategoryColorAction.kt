/*
 * Background step that stores a new color code for a category, then reads the category back and
 * shows it through ShowCategoryAction on the UI thread.
 */
package com.zaldarel.swifttask

import com.zaldarel.swifttask.model.Category
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class ChangeCategoryColorAction(val presenter: TasksPresenter, val catId: Int, val colorCode: String) : (AnkoAsyncContext<TasksPresenter>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<TasksPresenter>) {
        presenter.database.categoryDao().changeColorOf(catId, colorCode)
        // Read back after the update so the Category shown carries the new color.
        val category = Category.from(presenter.database.categoryDao().getById(catId))
        it.uiThread(ShowCategoryAction(presenter, category))
    }
}
