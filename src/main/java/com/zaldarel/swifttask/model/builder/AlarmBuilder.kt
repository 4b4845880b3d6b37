/*
 * Schedules and cancels alarms that broadcast to TaskNotificationReceiver through AlarmManager.
 * There is one daily repeating reminder and one exact reminder per task date. Each cancel method
 * rebuilds an intent with the same receiver class, action and request code as its schedule method,
 * so PendingIntent.getBroadcast returns the matching PendingIntent and AlarmManager.cancel can
 * find the alarm. Extras take no part in that matching.
 */
package com.zaldarel.swifttask.model.builder

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.zaldarel.swifttask.receiver.TaskNotificationReceiver
import com.zaldarel.swifttask.util.DateHelper
import java.util.Date

class AlarmBuilder() {

    companion object {
        @SuppressLint("UnspecifiedImmutableFlag")
        fun scheduleDailyTaskReminderAlarm(context: Context) {
            val intent = Intent(context, TaskNotificationReceiver::class.java).apply {
                action = "DAILY_REPEATING"
                putExtra("requestCode", DAILY_REPEATING)
            }
            // The daily alarm uses DAILY_REPEATING as its request code, while per-task alarms use
            // the task id as theirs.
            val pendingIntent = PendingIntent.getBroadcast(context.applicationContext, DAILY_REPEATING, intent, 0)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The first broadcast comes at the next midnight in wall-clock time and then repeats
            // every INTERVAL_DAY. RTC_WAKEUP wakes the device for each one.
            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                DateHelper.nextMidnight().timeInMillis, AlarmManager.INTERVAL_DAY, pendingIntent
            )
        }

        @SuppressLint("UnspecifiedImmutableFlag")
        fun cancelDailyTaskReminderAlarm(context: Context) {
            val intent = Intent(context, TaskNotificationReceiver::class.java).apply {
                // The action must match the scheduled intent, otherwise the alarm is not found
                action = "DAILY_REPEATING"
                putExtra("requestCode", DAILY_REPEATING)
            }
            val pendingIntent = PendingIntent.getBroadcast(context.applicationContext, DAILY_REPEATING, intent, 0)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)
        }

        /**
         * The next TaskNotificationReceiver id (to send a notification) should be the id of the newly created task
         */
        @SuppressLint("UnspecifiedImmutableFlag", "ShortAlarm")
        fun scheduleSingleTaskReminderAlarm(context: Context, taskId: Int, date: Date) {
            val intent = Intent(context, TaskNotificationReceiver::class.java).apply {
                // The action joins the task id and the epoch millis, as in task 7 at 1700000000000
                // giving "7-1700000000000". Two dates for one task therefore make distinct
                // PendingIntents even though they share a request code.
                action = "${taskId}-${date.time}"
                putExtra("taskId", taskId)
                putExtra("datetime", date.time)
            }
            // Every pending intent created has to have a different request code
            val pendingIntent = PendingIntent.getBroadcast(context.applicationContext, taskId, intent, 0)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The broadcast fires exactly at the given Date's millis.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, date.time, pendingIntent)
        }

        @SuppressLint("UnspecifiedImmutableFlag")
        fun cancelSingleTaskReminder(context: Context, taskId: Int, date: Date) {
            val intent = Intent(context, TaskNotificationReceiver::class.java).apply {
                // The action must match the scheduled intent, otherwise the alarm is not found
                action = "${taskId}-${date.time}"
                putExtra("requestCode", taskId)
                putExtra("datetime", date.time)
            }
            // This must equal the intent built in scheduleSingleTaskReminderAlarm for the same
            // taskId and date, or nothing is cancelled.
            val pendingIntent = PendingIntent.getBroadcast(context.applicationContext, taskId, intent, 0)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)
        }

        /**
         * This is the request code for the daily alarm, and the daily intent also carries it as
         * the "requestCode" extra.
         */
        val DAILY_REPEATING = -1
    }
}
