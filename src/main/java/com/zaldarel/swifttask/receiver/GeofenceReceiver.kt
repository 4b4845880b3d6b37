package com.zaldarel.swifttask.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.GeofencingEvent
import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.model.TaskListFactory
import com.zaldarel.swifttask.model.builder.NotificationBuilder
import com.zaldarel.swifttask.model.database.AppDatabase
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * This receiver is responsible for receiving geofencing events and pops up a location specific
 * task notification for each task at a geofence.
 */

class GeofenceReceiver : BroadcastReceiver() {

    var database: AppDatabase? = null
    var taskListFactory: TaskListFactory? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent)

        if (!geofencingEvent.hasError()) {
            database = AppDatabase.createAndGetInstance(context!!)
            taskListFactory = TaskListFactory(database!!)
            val geofenceIds = ArrayList<Int>()

            for (triggeredGeofence in geofencingEvent.triggeringGeofences) {
                geofenceIds.add(triggeredGeofence.requestId.toInt())
            }

            doAsync {
                val allGeofencedTasks = database!!
                        .taskDao()
                        .getAllTasksOfLocations(geofenceIds)

                val tasks = allGeofencedTasks.filter { !it.isDone }
                        .map { taskListFactory?.buildTask(it, null) }
                uiThread {
                    onTasksToNotifyCollected(context, tasks)
                }
            }

        }
    }

    /***
     * Publish a geofencing notification for each task at a geofence
     *
     *
     * @param context   Context of all occurring actions
     * @param tasks     List of tasks to notify
     */
    private fun onTasksToNotifyCollected(context: Context, tasks: List<Task?>) {
        for (task in tasks) {
            if (task != null)
                NotificationBuilder.buildAndPublishTaskNotification(
                        context, task, NotificationBuilder.REMINDERS_CHANNEL_ID
                )
        }
    }

}
