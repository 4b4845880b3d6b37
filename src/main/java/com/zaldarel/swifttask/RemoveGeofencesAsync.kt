/*
 * On a background thread, finds which of a task's locations no to-do task still uses. On the UI
 * thread, it removes the geofences registered under those location ids, creating the presenter's
 * geofence builder the first time one is needed.
 */
package com.zaldarel.swifttask

import com.zaldarel.swifttask.model.builder.GeofenceBuilder
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class RemoveGeofencesAsync(private val presenter: TasksPresenter,
                                    private val taskId: Int) : (AnkoAsyncContext<TasksPresenter>) -> Unit {

    override fun invoke(async: AnkoAsyncContext<TasksPresenter>) {
        val taskLocationIds = presenter.database.locationDao().getLocationsOfTask(taskId).map { it.id }
        val todoLocationIds = presenter.database.locationDao().getAllTodoLocations().map { it.id }
        // Locations shared with any to-do task keep their geofences; for example, task locations
        // [3, 5] with to-do locations [5, 8] leave only 3 to remove.
        val locationIdsToRemove = taskLocationIds.filterNot { todoLocationIds.contains(it) }

        async.uiThread {
            if (locationIdsToRemove.isNotEmpty()) {
                // Geofence ids are the location ids in string form.
                val removeGeofenceIds = locationIdsToRemove.map { it.toString() }

                if (presenter.geofenceBuilder == null) {
                    presenter.geofenceBuilder = GeofenceBuilder(presenter.context)
                }
                presenter.geofenceBuilder!!.removeGeofences(removeGeofenceIds)
            }
        }
    }
}
