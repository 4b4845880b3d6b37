/*
 * UI-thread step that refreshes the task list. When the reloaded task exists and has an active
 * notification, it republishes that notification on the pinned channel.
 */
package com.zaldarel.swifttask

import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.model.builder.NotificationBuilder

internal class RemoveTaskDateDone(private val background: RemoveTaskDateBackground, private val updatedTask: Task?) : (TasksPresenter) -> Unit {

    override fun invoke(it: TasksPresenter) {
        // refresh the View showing our tasks
        background.presenter.refreshTasks()

        if(updatedTask != null && NotificationBuilder.isTaskNotificationActive(background.presenter.context, background.task.id)) {
            NotificationBuilder.buildAndPublishTaskNotification(background.presenter.context, updatedTask, NotificationBuilder.PINNED_CHANNEL_ID)
        }
    }
}
