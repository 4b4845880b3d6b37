/*
 * UI-thread step that reports the saved assistant data id to the presenter.
 */
package com.zaldarel.swifttask

class AssistantDataAddedAction(val presenter: TasksPresenter, val id: Int) : (TasksPresenter) -> Unit {
    override fun invoke(it: TasksPresenter) {
        presenter.onAddingDataFinished(id)
    }
}
