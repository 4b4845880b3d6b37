package com.zaldarel.swifttask

/**
 * UI-thread step that reports the saved typed-data id to the presenter.
 */
class SwiftDataAddedAction(val presenter: TasksPresenter, val id: Int) : (TasksPresenter) -> Unit {
    override fun invoke(it: TasksPresenter) {
        presenter.onAddingDataFinished(id)
    }
}
