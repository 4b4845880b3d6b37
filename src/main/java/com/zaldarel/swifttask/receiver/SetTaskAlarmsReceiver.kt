/*
 * On each broadcast, re-arms the daily reminder alarm and then rebuilds one-time reminder alarms
 * for tasks that have future dates. onReceive stores the context, database and TaskListFactory in
 * fields that the background block and onFutureTasksLoaded read later, so they must be set first.
 * Dates and their tasks are loaded off the UI thread, and the built tasks come back to the UI
 * thread to be scheduled.
 */
package com.zaldarel.swifttask.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.model.TaskListFactory
import com.zaldarel.swifttask.model.builder.AlarmBuilder
import com.zaldarel.swifttask.model.database.AppDatabase
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.util.Date

class SetTaskAlarmsReceiver : BroadcastReceiver() {

    var context: Context? = null
    var database: AppDatabase? = null
    var taskListFactory: TaskListFactory? = null

    override fun onReceive(context: Context, intent: Intent) {

        this.context = context
        this.database = AppDatabase.createAndGetInstance(context)
        taskListFactory = TaskListFactory(database!!)

        //Schedule daily notifications
        AlarmBuilder.scheduleDailyTaskReminderAlarm(context)

        //Schedule time based one-time notifications
        doAsync {
            val futureDates = database!!.dateDao().getFutureDates()

            val tasks = ArrayList<Task>()

            futureDates.forEach { date ->
                val taskDB = database!!.taskDao().getTaskOfDate(date.id!!, false)
                // A future date with no matching task row is skipped.
                if(taskDB != null)
                    tasks.add(taskListFactory!!.buildTask(taskDB, null))
            }

            uiThread {
                onFutureTasksLoaded(tasks)
            }
        }
    }

    private fun onFutureTasksLoaded(futureTasks : ArrayList<Task>) {
        val currentDate = Date()
        futureTasks.forEach { task ->
            task.dates.forEach { date ->
                if (date != null && date.after(currentDate))
                    // Only dates later than the moment the list reaches the UI thread get an
                    // alarm, one per task and date, so null or already passed dates are dropped.
                    AlarmBuilder.scheduleSingleTaskReminderAlarm(context!!, task.id, date)
            }
        }
    }
}
