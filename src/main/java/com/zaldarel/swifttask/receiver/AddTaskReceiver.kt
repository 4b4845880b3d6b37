/*
 * Handles a text reply typed into a notification action by saving it as a new task and refreshing
 * what shows tasks. onReceive reads the reply and builds and saves the task on a background
 * thread, then calls onAdded on the main thread with the new id. onAdded shows a toast. If the
 * "auto_pin" preference is on, it pins the task and publishes a pinned notification before
 * refreshing; otherwise it refreshes at once. The database field is assigned in onReceive and read
 * in onAdded, so onReceive must run first.
 */
package com.zaldarel.swifttask.receiver

import android.app.RemoteInput
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.widget.Toast
import com.zaldarel.swifttask.MainActivity
import com.zaldarel.swifttask.R
import com.zaldarel.swifttask.model.TaskListFactory
import com.zaldarel.swifttask.model.builder.DataBuilder
import com.zaldarel.swifttask.model.builder.NotificationBuilder
import com.zaldarel.swifttask.model.database.AppDatabase
import com.zaldarel.swifttask.util.CatchwordIconizer
import com.zaldarel.swifttask.widget.CategoryAppWidgetProvider
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * This receiver is used by a notification action.
 * It is responsible for creating a new task with the input of the user's notification
 * replies.
 */

class AddTaskReceiver : BroadcastReceiver() {

    var database: AppDatabase? = null

    override fun onReceive(context: Context, intent: Intent) {

        // Create instances
        val colors = context.resources.getIntArray(R.array.materialColors)
        // The mask drops the alpha byte, so an int like 0xFF123456 becomes the string "#123456".
        val hexColors = Array(colors.size, {
            String.format("#%06X", 0xFFFFFF and colors[it])
        })
        database = AppDatabase.createAndGetInstance(context)
        val dataBuilder = DataBuilder.getSafeInstance(
                database!!, CatchwordIconizer.getSafeInstance(context), hexColors)

        // Extract text input
        val remoteInput = RemoteInput.getResultsFromIntent(intent)
        // RemoteInput.getResultsFromIntent returns null when the intent carries no reply, and then
        // no task is created.
        if (remoteInput != null) {
            val input = remoteInput.getCharSequence(NotificationBuilder.KEY_TEXT_INPUT)

            // Data creation and notifying
            if (input != null) {
                // The save runs off the main thread, and the returned id is handed back to the
                // main thread for the UI steps.
                doAsync {
                    val newId = dataBuilder.buildAndSaveDataFromCharSequence(input)
                    uiThread {
                        onAdded(context, newId)
                    }
                }
            }
        }
    }

    /**
     * Publish toast, stick task if requested, and notify refresh
     *
     * @param context   context
     * @param newId     id of added task
     */
    private fun onAdded(context: Context, newId: Int) {

        val toast = Toast.makeText(context, context.getString(R.string.saving_successful), Toast.LENGTH_SHORT)
        toast.show()

        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        if (pref.getBoolean("auto_pin", false)) {
            doAsync {
                // The pin is written before the task is read back, so the task built on the next
                // line already carries the pinned status.
                database!!.taskDao().updateTaskPinnedStatus(newId, true)
                val addedTask = TaskListFactory(database!!).buildTaskFromId(newId)
                uiThread {
                    // When no task is found for the id, no notification is published, but the
                    // refresh still runs.
                    if (addedTask != null)
                        NotificationBuilder.buildAndPublishTaskNotification(
                                context, addedTask, NotificationBuilder.PINNED_CHANNEL_ID
                        )
                    notifyRefresh(context)
                }
            }
        }
        else {
            notifyRefresh(context)
        }
    }

    private fun updateWidgets(context: Context?) {
        if (context != null) {
            val updateIntent = Intent(context, CategoryAppWidgetProvider::class.java)
            // The explicit intent with the standard update action sends the broadcast only to the
            // widget provider.
            updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            context.sendBroadcast(updateIntent)
        }
    }

    /**
     * Update data and widgets
     *
     * @param context   context
     */
    private fun notifyRefresh(context: Context) {
        NotificationBuilder.buildAndPublishSteadyNotification(context)
        // The safe calls skip the list reload when no main activity instance or presenter is set.
        MainActivity.mThis?.presenter?.refreshTasks()
        updateWidgets(context)
    }
}
