/*
 * Builds and posts the app's notifications: a persistent input notification whose inline reply
 * goes to AddTaskReceiver, one notification per task keyed by the task id, and a group summary
 * over the task notifications. Every member lives in the companion, and the notification ids,
 * channel ids and group key there are shared by all the builders and by the cancel and count
 * methods. The task and steady builders call createNotificationChannels before building, so the
 * channels exist on API 26+ before anything is posted. After a task notification is posted, a
 * count of active notifications that excludes the steady and summary ids decides whether the
 * summary is posted. The preferences "steady_task_notifications" and "use_american_date" control
 * whether task notifications are ongoing and how their dates are formatted.
 */
package com.zaldarel.swifttask.model.builder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.preference.PreferenceManager

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.res.ResourcesCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.zaldarel.swifttask.MainActivity
import com.zaldarel.swifttask.R
import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.receiver.AddTaskReceiver
import com.zaldarel.swifttask.receiver.NotificationClearedReceiver
import com.zaldarel.swifttask.receiver.TaskDoneReceiver

import java.util.Random

/**
 * Holds no instance state; everything is reached through the companion object.
 */
class NotificationBuilder {
    companion object {
        /**
         * Key under which the inline reply's typed text is stored in the RemoteInput results; code
         * that reads the reply must use this same key.
         */
        var KEY_TEXT_INPUT = "key_text_input"
            private set

        /**
         * Channels are identified by these ids, so changing one creates a new channel rather than
         * renaming the old one.
         */
        var STEADY_CHANNEL_ID = "swift input"
            private set
        var REMINDERS_CHANNEL_ID = "task reminders"
            private set
        var PINNED_CHANNEL_ID = "pinned tasks"
            private set

        /**
         * Shared by every task notification and the summary, which lets the system bundle them
         * under the summary.
         */
        var TASK_GROUP = "tasks"
            private set

        /**
         * The steady notification is posted under this id and task notifications under their task
         * id, so this id and NOTIFICATION_SUMMARY_ID are the two that
         * getActiveTaskNotificationsCount leaves out.
         */
        var NOTIFICATION_ID = 24041991
            private set
        var NOTIFICATION_SUMMARY_ID = 234324
            private set

        /**
         * PendingIntent request codes; a PendingIntent's identity includes its type, request code
         * and intent, so FLAG_UPDATE_CURRENT with the same code refreshes the extras of the
         * earlier PendingIntent.
         */
        val ADD_ID = 0
        var OPEN_ID = 1
            private set

        /**
         * Posting under the fixed NOTIFICATION_ID replaces any steady notification already shown
         * instead of adding a second one.
         */
        fun buildAndPublishSteadyNotification(context: Context) {
            val steadyNotification =
                buildSteadyNotification(context)

            NotificationManagerCompat.from(context.applicationContext).notify(
                NOTIFICATION_ID,
                steadyNotification
            )
        }

        /**
         * Returns the notification without posting it; the platform branch decides the add button:
         * from API 24 it carries an inline text reply, and below that it opens MainActivity with
         * the add dialog flag.
         */
        fun buildSteadyNotification(context: Context): Notification {
            val notification: Notification

            createNotificationChannels(context)

            // The array must not be empty: with no entries, random receives the range 0..-1 and
            // nextInt(0) throws.
            val hints = context.resources.getStringArray(R.array.hints)

            // A random hint is used as the label of the text input
            val hint = hints[random(hints.indices)]
            val remoteInput =
                RemoteInput.Builder(KEY_TEXT_INPUT).setLabel(hint).build()

            val buttonIntent = Intent(context, AddTaskReceiver::class.java)
            // Broadcast to AddTaskReceiver; the system attaches the reply text to the intent it
            // delivers.
            val buttonPendingIntent = PendingIntent.getBroadcast(context.applicationContext, ADD_ID, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            val action =
                Notification.Action.Builder(
                    R.drawable.ic_category_details,
                    context.getString(R.string.add_task), buttonPendingIntent
                )
                    .addRemoteInput(remoteInput)
                    .build()

            // Used only in the pre-N branch, where inline reply is not available.
            val pendingIntent: PendingIntent
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("openAddTaskDialog", true)
            // CLEAR_TASK together with NEW_TASK starts MainActivity in a fresh task, so the extra
            // is read by a new instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            pendingIntent = PendingIntent.getActivity(context, ADD_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            // The app open pending intent
            val openAppIntent = Intent(context, MainActivity::class.java)
            val openPendingIntent = PendingIntent.getActivity(context, OPEN_ID, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            // API 26+ needs a channel id, API 24-25 builds the same notification without one, and
            // older versions fall back to a plain action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = Notification.Builder(context.applicationContext, STEADY_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(context.getString(R.string.swift_input))
                    .setContentText(context.getString(R.string.swift_input_text))
                    .addAction(action)
                    .setContentIntent(openPendingIntent)
                    .setColor(ResourcesCompat.getColor(context.resources, R.color.colorAccent, null))
                    .setAutoCancel(false)
                    .setOngoing(true).build()
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notification = Notification.Builder(context.applicationContext)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(context.getString(R.string.swift_input))
                    .setContentText(context.getString(R.string.swift_input_text))
                    .addAction(action)
                    .setContentIntent(openPendingIntent)
                    .setColor(ResourcesCompat.getColor(context.resources, R.color.colorAccent, null))
                    .setAutoCancel(false)
                    .setOngoing(true).build()
            } else {
                notification = Notification.Builder(context.applicationContext)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(context.getString(R.string.swift_input))
                    .setContentText(context.getString(R.string.swift_input_text))
                    .addAction(R.drawable.ic_add_accent, context.getString(R.string.add_task), pendingIntent)
                    .setContentIntent(openPendingIntent)
                    .setColor(ResourcesCompat.getColor(context.resources, R.color.colorAccent, null))
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .build()

            }
            return notification
        }

        /**
         * Creating a channel that already exists only updates its name and description, so calling
         * this before every post is harmless and does not reset user changes to importance.
         */
        private fun createNotificationChannels(context: Context) {
            // Notification channels exist only on API 26+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager =
                    context.getSystemService(NotificationManager::class.java)

                // channel for steady swift input notification
                val steadyInputChannelName = context.getString(R.string.swift_input)
                val steadyInputChannel = NotificationChannel(
                    STEADY_CHANNEL_ID,
                    steadyInputChannelName,
                    NotificationManager.IMPORTANCE_MIN
                )
                steadyInputChannel.description = context.getString(R.string.swift_input_description)
                notificationManager.createNotificationChannel(steadyInputChannel)

                // channel for task reminders
                val remindersChannelName = context.getString(R.string.task_reminders)
                val remindersChannel = NotificationChannel(
                    REMINDERS_CHANNEL_ID,
                    remindersChannelName,
                    NotificationManager.IMPORTANCE_HIGH
                )
                remindersChannel.description = context.getString(R.string.task_reminder_description)
                notificationManager.createNotificationChannel(remindersChannel)

                // channel for pinned tasks
                val pinnedChannelName = context.getString(R.string.pinned_tasks)
                val pinnedChannel = NotificationChannel(
                    PINNED_CHANNEL_ID,
                    pinnedChannelName,
                    NotificationManager.IMPORTANCE_HIGH
                )
                pinnedChannel.description = context.getString(R.string.pinned_tasks_description)
                notificationManager.createNotificationChannel(pinnedChannel)
            }
        }

        /**
         * Removes only the steady notification; task notifications and the summary stay.
         */
        fun cancelSteadyNotification(context: Context) {
            NotificationManagerCompat.from(context.applicationContext).cancel(NOTIFICATION_ID)
        }

        /**
         * Posts the notification for one task under task.id on the channel given by the caller,
         * with a done action, a delete intent and a large icon drawn from the task's icon.
         */
        fun buildAndPublishTaskNotification(context: Context, task: Task, channelId: String) {
            val sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context)
            val ongoing = sharedPreferences.getBoolean("steady_task_notifications", false)

            createNotificationChannels(context)

            // The open app intent
            val openAppIntent = Intent(context, MainActivity::class.java)
            val openPendingIntent = PendingIntent.getActivity(context, OPEN_ID, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            val doneIntent =  Intent(context, TaskDoneReceiver::class.java)
            doneIntent.putExtra("taskId", task.id)
            // The task id as request code keeps one done PendingIntent per task; flags 0 reuses an
            // existing one unchanged, which carries the same taskId.
            val donePendingIntent = PendingIntent.getBroadcast(context, task.id, doneIntent, 0)
            val action = Notification.Action.Builder(R.drawable.ic_check, context.getString(R.string.done), donePendingIntent).build()

            val clearIntent = Intent(context, NotificationClearedReceiver::class.java)
            // The channel as action keeps a reminder's and a pinned notification's dismissal of
            // one task two PendingIntents, each with its own channelId.
            clearIntent.action = channelId
            clearIntent.putExtra("channelId", channelId)
            clearIntent.putExtra("taskId", task.id)
            // Shares task.id as request code with the done PendingIntent, but the different
            // receiver and action make it a separate PendingIntent.
            val clearPendingIntent = PendingIntent.getBroadcast(context, task.id, clearIntent, 0)

            // task.icon is a drawable resource name resolved at runtime by name.
            val icon = if (task.icon != null) {
                context.resources.getIdentifier(task.icon, "drawable", context.packageName)
            } else {
                R.drawable.ic_notification
            }

            // The vector is rasterized at its intrinsic size so it can be passed to setLargeIcon;
            // the non-null assertion throws if the resource cannot be loaded as a vector.
            val drawable = VectorDrawableCompat.create(context.resources, icon, null)
            val bitmap = Bitmap.createBitmap(drawable!!.intrinsicWidth,
                    drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)

            val notification: Notification

            // Only API 26+ uses channelId here; below that it still reaches
            // NotificationClearedReceiver through the delete intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = Notification.Builder(context.applicationContext, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(bitmap)
                        .setContentTitle(task.name)
                        .setContentText(createTaskContentText(context, task))
                        .setContentIntent(openPendingIntent)
                        .setDeleteIntent(clearPendingIntent)
                        .addAction(action)
                        .setGroup(TASK_GROUP)
                        .setCategory(Notification.CATEGORY_REMINDER)
                        .setOngoing(ongoing)
                        .setColor(ResourcesCompat.getColor(context.resources, R.color.colorAccent, null))
                        .setAutoCancel(false)
                        .build()
            } else {
                notification = Notification.Builder(context.applicationContext)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(bitmap)
                        .setContentTitle(task.name)
                        .setContentText(createTaskContentText(context, task))
                        .setContentIntent(openPendingIntent)
                        .setDeleteIntent(clearPendingIntent)
                        .addAction(action)
                        .setGroup(TASK_GROUP)
                        .setOngoing(ongoing)
                        .setColor(ResourcesCompat.getColor(context.resources, R.color.colorAccent, null))
                        .setAutoCancel(false)
                        .build()
            }

            // Set after build so that reposting the same task id updates the notification without
            // sounding or vibrating again.
            notification.flags = notification.flags or Notification.FLAG_ONLY_ALERT_ONCE
            NotificationManagerCompat.from(context.applicationContext).notify(task.id, notification)

            // Grouping summaries are posted only from API 24; with two active task notifications
            // the count is 2 and the summary is posted, with one it is not.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The summary group if there is more than one reminder set
                val itemCount = getActiveTaskNotificationsCount(context)
                if (itemCount > 1) {
                    buildAndPublishTaskSummaryNotification(context)
                }
            }
        }

        /**
         * Posts the group summary under NOTIFICATION_SUMMARY_ID, always on the reminders channel;
         * it relies on the channels already existing, which the task builder ensures before
         * calling it.
         */
        fun buildAndPublishTaskSummaryNotification(context: Context) {
            val sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context)
            val ongoing = sharedPreferences.getBoolean("steady_task_notifications", false)

            val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(context, REMINDERS_CHANNEL_ID)
                        .setContentTitle(context.getString(R.string.summary_title))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setGroup(TASK_GROUP)
                        .setGroupSummary(true)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setOngoing(ongoing)
                        .build()
            } else {
                Notification.Builder(context)
                        .setContentTitle(context.getString(R.string.summary_title))
                        .setContentText(context.getString(R.string.summary_text))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setGroup(TASK_GROUP)
                        .setGroupSummary(true)
                        .setOngoing(ongoing)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .build()
            }

            // Reposting under the same id updates the one summary; setOnlyAlertOnce keeps updates
            // quiet.
            NotificationManagerCompat.from(context.applicationContext).notify(NOTIFICATION_SUMMARY_ID, notification)
        }

        fun cancelSummaryNotification(context: Context) {
            NotificationManagerCompat.from(context.applicationContext).cancel(NOTIFICATION_SUMMARY_ID)
        }

        /**
         * Cancels whichever notification is posted under this task id; the summary is not touched
         * here.
         */
        fun cancelReminderNotification(context: Context, taskId: Int) {
            NotificationManagerCompat.from(context.applicationContext).cancel(taskId)
        }

        /**
         * Joins the non-empty parts among categories, dates and locations with " ◦ ". For example,
         * categories "Work", no date and location "Office" give "Work ◦ Office"; all three empty
         * give "".
         */
        private fun createTaskContentText(context: Context, task: Task): String {
            val sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context)
            val americanDateFormat = sharedPreferences.getBoolean("use_american_date", false)

            val categoriesString = task.getCategoriesAsOneLineString(context)
            val dateString = task.getDatesAsOneLineString(context, americanDateFormat)
            val locationString = task.getLocationsAsOneLineString(context)

            var result = ""
            if (categoriesString.isNotEmpty()) {
                result += categoriesString
                // A separator is added only if some later part follows.
                if (dateString.isNotEmpty() || locationString.isNotEmpty()) {
                    result += " ◦ "
                }
            }

            if (dateString.isNotEmpty()) {
                result += dateString
                if (locationString.isNotEmpty()) {
                    result += " ◦ "
                }
            }

            result += locationString

            return result
        }

        /**
         * Counts this app's active notifications other than the steady and summary ones; with
         * steady, summary and two task notifications shown it returns 2.
         */
        fun getActiveTaskNotificationsCount(context: Context): Int {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                var count = 0
                for (currentNotification in notificationManager.activeNotifications) {
                    if (currentNotification.id != NOTIFICATION_ID && currentNotification.id != NOTIFICATION_SUMMARY_ID) {
                        count++
                    }
                }
                return count
            } else return -1
        }

        /**
         * Looks for any active notification posted under taskId; below API 23 it cannot check and
         * returns false.
         */
        fun isTaskNotificationActive(context: Context, taskId: Int): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                notificationManager.activeNotifications.forEach {
                    if (it.id == taskId) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Returns a value from the inclusive range: for 0..4, nextInt(5) gives 0 to 4 and adding
         * start 0 leaves it there. An empty range makes the bound zero or negative and nextInt
         * throws.
         */
        fun random(range: ClosedRange<Int>): Int {
            return Random().nextInt(range.endInclusive + 1 - range.start) + range.start
        }
    }

}
