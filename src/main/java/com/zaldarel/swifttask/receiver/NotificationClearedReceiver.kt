package com.zaldarel.swifttask.receiver

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zaldarel.swifttask.MainActivity
import com.zaldarel.swifttask.model.builder.NotificationBuilder
import com.zaldarel.swifttask.model.database.AppDatabase
import com.zaldarel.swifttask.widget.CategoryAppWidgetProvider
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * This receiver observes to cleared notifications. If it was the last notification, it cancels
 * the group summary notification. If a pinned notification was cleared, it resets the pin state.
 */

class NotificationClearedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        val channelId = intent?.extras?.getString("channelId")
        val taskId = intent?.extras?.getInt("taskId")

        if (channelId != null && channelId != NotificationBuilder.REMINDERS_CHANNEL_ID) {
            // Cancel summary notification if no notifications are remaining
            if (context != null && NotificationBuilder.getActiveTaskNotificationsCount(context) == 0) {
                NotificationBuilder.cancelSummaryNotification(context)
            }

            // If a tasks pinned notification has been dismissed, unpin this task
            if (taskId != null && taskId != -1 && context != null) {

                // If the app is open, let the presenter unpin (including UI adjustments)
                if (MainActivity.mThis != null) {
                    MainActivity.mThis?.presenter?.onTaskPinCleared(taskId)
                } else {
                    // If the app is not open, update the task independent of given instances
                    doAsync {
                        AppDatabase.createAndGetInstance(context)
                                .taskDao()
                                .updateTaskPinnedStatus(taskId, false)
                        uiThread {
                            updateWidgets(context)
                        }
                    }
                }
            }
        }

    }

    fun updateWidgets(context: Context?) {
        if (context != null) {
            val updateIntent = Intent(context, CategoryAppWidgetProvider::class.java)
            updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            context.sendBroadcast(updateIntent)
        }
    }

}
