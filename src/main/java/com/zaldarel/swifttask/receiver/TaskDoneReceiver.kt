/*
 * Marks a task as done from a broadcast carrying an int "taskId". If MainActivity.mThis is set,
 * the change goes to its presenter. Otherwise the database is updated off the UI thread, the
 * category widgets are refreshed, and the task's reminder notification is cancelled. In both cases
 * the summary notification may be cancelled and a toast is shown.
 */
package com.zaldarel.swifttask.receiver

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.zaldarel.swifttask.MainActivity
import com.zaldarel.swifttask.R
import com.zaldarel.swifttask.model.builder.NotificationBuilder
import com.zaldarel.swifttask.model.database.AppDatabase
import com.zaldarel.swifttask.util.DateHelper
import com.zaldarel.swifttask.widget.CategoryAppWidgetProvider
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.util.Date

class TaskDoneReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Bundle.getInt gives 0 for a missing key, so taskId is null only when the intent or its
        // extras are null, and -1 is rejected by the check below.
        val taskId = intent?.extras?.getInt("taskId")
        if (taskId != null && taskId != -1 && context != null) {
            if (MainActivity.mThis != null)
                MainActivity.mThis?.presenter?.onTaskDoneStateChanged(taskId, true)
            else {
                doAsync {
                    val db = AppDatabase.createAndGetInstance(context)
                    // The task is set done and unpinned, and its creation time is stamped with the
                    // current date in database format.
                    db.taskDao().updateTaskDoneStatus(taskId, true)
                    db.taskDao().updateTaskPinnedStatus(taskId, false)
                    db.taskDao().updateTimeCreated(taskId, DateHelper.toDatabaseString(Date()))
                    // Widgets are refreshed only after the three updates finish.
                    uiThread {
                        updateWidgets(context)
                    }
                }
                // This runs at once and does not wait for the background database write.
                NotificationBuilder.cancelReminderNotification(context, taskId)
            }
            //Cancel summary notification if there are no more non done tasks
            if(NotificationBuilder.getActiveTaskNotificationsCount(context) == 0) {
                // The count is read after the reminder was cancelled, so the task's own
                // notification no longer counts.
                NotificationBuilder.cancelSummaryNotification(context)
            }
            val toast = Toast.makeText(context, R.string.done, Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    /**
     * Sends an explicit ACTION_APPWIDGET_UPDATE broadcast to CategoryAppWidgetProvider with no
     * widget ids attached. A null context does nothing.
     */
    fun updateWidgets(context: Context?) {
        if (context != null) {
            val intent = Intent(context, CategoryAppWidgetProvider::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            context.sendBroadcast(intent)
        }
    }
}
