/*
 * Background step that builds and saves data from assistant text, then passes the returned id to
 * AssistantDataAddedAction on the UI thread.
 */
package com.zaldarel.swifttask

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class AddAssistantDataAction(val presenter: TasksPresenter, val text: CharSequence) : (AnkoAsyncContext<TasksPresenter>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<TasksPresenter>) {
        var id = presenter.dataBuilder.buildAndSaveDataFromAssistantCharSequence(text)

        it.uiThread(AssistantDataAddedAction(presenter, id))
    }
}
