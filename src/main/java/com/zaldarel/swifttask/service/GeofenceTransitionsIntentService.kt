/*
 * Turns geofence transitions into task notifications. Each triggering geofence's request id is
 * read as an int location id. The tasks for all those locations are loaded and built in the
 * background. Each built task is then published as a reminders-channel notification on the UI
 * thread. Events that report an error are ignored.
 */
package com.zaldarel.swifttask.service

import android.app.IntentService
import android.content.Intent
import com.google.android.gms.location.GeofencingEvent
import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.model.TaskListFactory
import com.zaldarel.swifttask.model.builder.NotificationBuilder
import com.zaldarel.swifttask.model.database.AppDatabase
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class GeofenceTransitionsIntentService : IntentService("GeofenceTransitionsIntentService") {

    val database = AppDatabase.createAndGetInstance(this)
    var taskListFactory: TaskListFactory? = null

    override fun onHandleIntent(intent: Intent?) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        if (!geofencingEvent.hasError()) {

            taskListFactory = TaskListFactory(database)

            val triggeringGeofences = geofencingEvent.triggeringGeofences

            val triggeredLocationIds = ArrayList<Int>()
            for(geofence in triggeringGeofences) {
                val locID = geofence.requestId
                // Integer.parseInt throws NumberFormatException for a non-numeric request id,
                // which ends handling of the whole event.
                triggeredLocationIds.add(Integer.parseInt(locID))
            }

            doAsync {

                val tasksDB = database.taskDao().getAllTasksOfLocations(triggeredLocationIds)

                val tasks = ArrayList<Task?>()

                for (task in tasksDB)
                    // A null factory adds null entries, which onTasksToNotifyCollected skips.
                    tasks.add(taskListFactory?.buildTask(task, null))

                uiThread {
                   onTasksToNotifyCollected(tasks)
                }
            }
        }
    }

    private fun onTasksToNotifyCollected(tasks: List<Task?>) {
        tasks.forEach { task ->
            if (task != null)
                // One notification is sent per non-null task, so a task found for several
                // triggered locations is notified once for each row returned.
                NotificationBuilder.buildAndPublishTaskNotification(this, task, NotificationBuilder.REMINDERS_CHANNEL_ID)
        }
    }
}
