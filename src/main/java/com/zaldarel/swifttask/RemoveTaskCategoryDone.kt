package com.zaldarel.swifttask

import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.model.builder.NotificationBuilder

internal class RemoveTaskCategoryDone(private val outer: RemoveTaskCategoryBackground, private val updatedTask: Task?): (TasksPresenter) -> Unit {

    override fun invoke(it: TasksPresenter) {
        // refresh the View showing our tasks
        outer.presenter.refreshTasks()

        // A notification is only republished if one is already showing and the rebuilt task
        // exists; none is newly created.
        if(updatedTask != null && NotificationBuilder.isTaskNotificationActive(outer.presenter.context, outer.task.id)) {
            NotificationBuilder.buildAndPublishTaskNotification(outer.presenter.context, updatedTask, NotificationBuilder.PINNED_CHANNEL_ID)
        }
    }
}
