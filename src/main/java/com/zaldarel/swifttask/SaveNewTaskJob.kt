/*
 * Saves the activity's task on a background thread and reloads it by the returned id. Then, on the
 * UI thread, it schedules reminders, pins a notification if that setting is on, refreshes widgets,
 * and either opens the main screen or sets up geofences.
 */
package com.zaldarel.swifttask

import com.zaldarel.swifttask.model.builder.AlarmBuilder
import com.zaldarel.swifttask.model.builder.NotificationBuilder
import com.zaldarel.swifttask.util.DateHelper
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class SaveNewTaskJob(private val activity: CreateEditTaskActivity) : (AnkoAsyncContext<CreateEditTaskActivity>) -> Unit {

    override fun invoke(ctx: AnkoAsyncContext<CreateEditTaskActivity>) {
        val id = activity.dataBuilder.buildAndSaveDataFromObject(activity.task)
        val savedTask = activity.taskListFactory.buildTaskFromId(id)
        ctx.uiThread {
            if (!activity.task.isRecurring) {
                // Only non-recurring tasks get per-date alarms here, one for each non-null date
                // that DateHelper.isMidnight rejects; it is the activity passed in by uiThread.
                activity.task.dates.filter { it != null }
                        .filter { !DateHelper.isMidnight(it!!) }
                        .forEach { date ->
                            AlarmBuilder.scheduleSingleTaskReminderAlarm(it, id, date!!) }
            }

            if (activity.settings!!.isAutoPinEnabled && savedTask != null) {
                NotificationBuilder.buildAndPublishTaskNotification(it, savedTask, NotificationBuilder.PINNED_CHANNEL_ID)
            }

            activity.updateWidgets()

            if (savedTask == null || savedTask.locations.isEmpty())
                activity.startMainActivity()
            else
                activity.setupLocationsGeofences(savedTask.locations)
        }
    }
}
