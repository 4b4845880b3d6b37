/*
 * Handles two kinds of broadcasts: maintenance broadcasts (the daily repeating alarm, boot, app
 * update and date, time or timezone changes) and per-task alarms carrying taskId and datetime
 * extras. A maintenance broadcast starts three independent loads: recurring tasks are rolled
 * forward and then today's reminders are published, pinned tasks are republished, and geofences
 * are requested for tasks with locations. Each load queries the database inside doAsync and hands
 * its results to a callback that runs on the UI thread through uiThread. The callbacks read the
 * fields set in onReceive, so onReceive must run before any of them.
 */
package com.zaldarel.swifttask.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import com.zaldarel.swifttask.model.Location
import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.model.TaskListFactory
import com.zaldarel.swifttask.model.builder.GeofenceBuilder
import com.zaldarel.swifttask.model.builder.NotificationBuilder
import com.zaldarel.swifttask.model.database.AppDatabase
import com.zaldarel.swifttask.util.DateHelper
import java.util.Calendar
import java.util.Date
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class TaskNotificationReceiver : BroadcastReceiver() {

    /**
     * These fields are set on every onReceive and read later by the async callbacks, whose !!
     * calls throw if onReceive has not run first.
     */
    var database: AppDatabase? = null
    var taskListFactory: TaskListFactory? = null
    var context: Context? = null
    var intent: Intent? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context throws here, before any work starts.
        this.context = context!!
        this.intent = intent
        this.database = AppDatabase.createAndGetInstance(context)
        this.taskListFactory = TaskListFactory(database!!)

        // The three loads below run concurrently, with no ordering between them.
        when {

            /*
            Daily repeating alarm
             */
            intent?.action == "DAILY_REPEATING" ||

                    /*
                    Boot completion, app update and time related changes
                     */
                    intent?.action == Intent.ACTION_BOOT_COMPLETED ||
                    intent?.action == Intent.ACTION_MY_PACKAGE_REPLACED ||
                    intent?.action == Intent.ACTION_DATE_CHANGED ||
                    intent?.action == Intent.ACTION_TIME_CHANGED ||
                    intent?.action == Intent.ACTION_TIMEZONE_CHANGED -> {

                loadRecurringTasks()
                loadPinnedTasks()
                loadLocationTasks()
            }

            /*
            Alarm is triggered for a single task
             */
            else -> {
                // A null intent also reaches this branch, because its action is null, and then
                // nothing is done.
                if (intent != null) {
                    // Missing extras keep their defaults, -1 for the id and 0 for the datetime; a
                    // datetime of 0 becomes the epoch Date.
                    val taskId = intent.getIntExtra("taskId", -1)
                    val datetimeSinceEpoch = intent.getLongExtra("datetime", 0)
                    loadSingleTask(taskId, Date(datetimeSinceEpoch))
                }
            }
        }
    }

    private fun loadSingleTask(taskId: Int, scheduledDate: Date) {
        doAsync {
            val task = taskListFactory!!.buildTaskFromId(taskId)

            uiThread {
                // When the id matches no task, nothing is published.
                if (task != null) {
                    onSingleTaskLoaded(task, scheduledDate)
                }
            }
        }
    }

    private fun onSingleTaskLoaded(task: Task, scheduledDate: Date) {
        // Date equality is exact to the millisecond, so an alarm for a date the task no longer
        // holds publishes nothing.
        if (!task.isDone && task.dates.contains(scheduledDate)) {
            NotificationBuilder.buildAndPublishTaskNotification(context!!, task, NotificationBuilder.REMINDERS_CHANNEL_ID)
        }
    }

    private fun loadTodayTasks(intent: Intent?) {
        doAsync {
            // Stored dates carry a time and zone, so getTodayDates (equal to a bare day) finds none.
            val todayDates = database!!.dateDao().getFutureDates().filter { DateHelper.isToday(DateHelper.fromDatabaseString(it.date)) }
            val todayTasks = ArrayList<Task>()

            // Each of today's date rows is mapped to its task, and tasks already done are left
            // out.
            for (date in todayDates) {
                val taskRaw = database!!.taskDao().getTaskOfDate(date.id!!, false)
                if (taskRaw != null) {

                    val task = taskListFactory!!.buildTask(taskRaw, null)
                    if (!task.isDone) {
                        todayTasks.add(task)
                    }
                }
            }

            uiThread {
                onTodayTasksLoaded(todayTasks, intent)
            }
        }
    }

    private fun loadRecurringTasks() {
        doAsync {
            val recurringTasksRaw = database!!.taskDao().getAllReccuringTasks()
            val tasks = ArrayList<Task>()

            // Every recurring task is built here; which ones are due is decided on the UI thread
            // in onRecurringTasksLoaded.
            for (recurringTaskRaw in recurringTasksRaw) {
                val recurringTask = taskListFactory!!.buildTask(recurringTaskRaw, null)

                tasks.add(recurringTask)
            }

            uiThread {
                onRecurringTasksLoaded(tasks)
            }
        }
    }

    private fun loadPinnedTasks() {
        doAsync {
            val pinnedTasksRaw = database!!.taskDao().getAllPinnedTasks()
            val tasks = ArrayList<Task>()

            for (pinnedTaskRaw in pinnedTasksRaw) {
                val pinnedTask = taskListFactory!!.buildTask(pinnedTaskRaw, null)

                tasks.add(pinnedTask)
            }

            uiThread {
                onPinnedTasksLoaded(tasks)
            }
        }
    }

    private fun onTodayTasksLoaded(todayTasks: ArrayList<Task>, intent: Intent?) {
        for (todayTask in todayTasks) {
            NotificationBuilder.buildAndPublishTaskNotification(context!!, todayTask, NotificationBuilder.REMINDERS_CHANNEL_ID)
        }
    }

    private fun onPinnedTasksLoaded(pinnedTasks: ArrayList<Task>) {
        for (pinnedTask in pinnedTasks) {
            // Pinned tasks are published on the pinned channel; reminders use the reminders
            // channel.
            NotificationBuilder.buildAndPublishTaskNotification(context!!, pinnedTask, NotificationBuilder.PINNED_CHANNEL_ID)
        }
    }

    private fun onRecurringTasksLoaded(recurringTasks: ArrayList<Task>) {
        val recurringTaskIdsToUpdate = ArrayList<Int>()

        for (recurringTask in recurringTasks) {
            // Tasks without a first date cannot be advanced and are skipped.
            if (recurringTask.dates.isNotEmpty() && recurringTask.dates[0] != null) {

                // The Calendar field passed to DateHelper.add depends only on intervalType.
                val intervalField = if (recurringTask.intervalType == 0) {
                    Calendar.DAY_OF_YEAR
                } else {
                    Calendar.MONTH
                }
                // For example, intervalType 0 with intervalDay 3 calls add(first date, 3,
                // DAY_OF_YEAR), while any other intervalType, such as 1, passes MONTH instead.
                val newTaskDate = DateHelper.add(
                        recurringTask.dates[0]!!,
                        recurringTask.intervalDay,
                        intervalField
                )

                // A task is queued for rollover once its next occurrence is today or has already
                // passed.
                if (DateHelper.isToday(newTaskDate) || DateHelper.isBeforeToday(newTaskDate)) {
                    recurringTaskIdsToUpdate.add(recurringTask.id)
                }
            }
        }

        // Even with nothing to update, the chain continues so that today's reminders are still
        // published.
        if (recurringTaskIdsToUpdate.isEmpty()) {
            onRecurringTaskUpdatesFinished()

        } else {
            updateRecurringTaskDates(recurringTaskIdsToUpdate)
        }
    }

    private fun updateRecurringTaskDates(tasksToUpdate: ArrayList<Int>) {
        doAsync {

            // Only the first date row of each task is changed, and a task with no date rows keeps
            // its done status.
            for (taskId in tasksToUpdate) {

                // Sets the date back to today
                val dates = database!!.dateDao().getDatesOfTask(taskId)
                if (dates.isNotEmpty()) {
                    val date = dates[0]
                    // The date is stored as today's midnight, so today's reminders then find it.
                    date.date = DateHelper.toDatabaseString(DateHelper.todayMidnight().time)
                    database!!.dateDao().update(date)

                    // Resets its done state
                    database!!.taskDao().updateTaskDoneStatus(taskId, false)
                }
            }

            uiThread {
                // This runs after every update, so the rolled-over tasks, now dated today, are
                // picked up by loadTodayTasks.
                onRecurringTaskUpdatesFinished()
            }
        }
    }

    private fun onRecurringTaskUpdatesFinished() {
        // The reminder step is skipped when the user has turned the setting off; an unset
        // preference counts as on.
        if (isReminderNotificationEnabled(context!!)) {
            loadTodayTasks(intent)
        }
    }

    private fun isReminderNotificationEnabled(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getBoolean("reminder_notification", true)
    }

    private fun loadLocationTasks() {
        doAsync {
            val locationTasksRaw = database!!.taskDao().getAllTasksWithLocations(false)
            val tasks = ArrayList<Task>()

            for (locationTask in locationTasksRaw) {
                // Each task is built before its locations are read, so the geofences come from the
                // built Task objects.
                tasks.add(taskListFactory!!.buildTask(locationTask, null))
            }

            val locations = ArrayList<Location>()
            for (task in tasks) {
                locations.addAll(task.locations)
            }

            // toSet drops locations shared by several tasks according to Location equality, and
            // then locations without latlng are removed.
            val locationsToLoad = locations
                    .toSet()
                    .filter {
                        it.latlng != null
                    }

            uiThread {
                // With no usable locations, no geofence request is made.
                if (locationsToLoad.isNotEmpty()) {
                    GeofenceBuilder(context!!).requestGeofences(context!!, locationsToLoad)
                }
            }
        }
    }
}
