/*
 * Background step that builds and saves data from typed text, then passes the returned id to
 * SwiftDataAddedAction on the UI thread.
 */
package com.zaldarel.swifttask

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class AddSwiftDataAction(val presenter: TasksPresenter, val text: CharSequence) : (AnkoAsyncContext<TasksPresenter>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<TasksPresenter>) {
        var id = presenter.dataBuilder.buildAndSaveDataFromCharSequence(text)
        it.uiThread(SwiftDataAddedAction(presenter, id))
    }
}
