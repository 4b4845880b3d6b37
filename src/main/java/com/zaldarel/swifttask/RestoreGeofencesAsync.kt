/*
 * Loads a task's stored locations on a background thread, wraps each one as a model Location, and
 * on the UI thread passes them to the presenter to set up geofences.
 */
package com.zaldarel.swifttask

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class RestoreGeofencesAsync(private val presenter: TasksPresenter,
                                     private val taskId: Int) : (AnkoAsyncContext<TasksPresenter>) -> Unit {

    override fun invoke(async: AnkoAsyncContext<TasksPresenter>) {
        val geofenceLocations = presenter.database.locationDao().getLocationsOfTask(taskId)
                .map { com.zaldarel.swifttask.model.Location(it) }

        async.uiThread {
            // Nothing is set up for a task with no locations.
            if (geofenceLocations.isNotEmpty()) {
                presenter.setupLocationsGeofences(geofenceLocations)
            }
        }
    }
}
