/*
 * Inserts the given database location through the location DAO off the main thread. Then, on the
 * UI thread, it wraps that same object in a model Location and passes it to
 * activity.onLocationAdded, so the callback comes only after the insert call returns.
 */
package com.zaldarel.swifttask

import com.zaldarel.swifttask.model.Location
import com.zaldarel.swifttask.model.database.Location as DbLocation
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class LocationInsert(private val activity: CreateEditTaskActivity, private val dbLocation: DbLocation) : (AnkoAsyncContext<CreateEditTaskActivity>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<CreateEditTaskActivity>) {
        activity.database.locationDao().insert(dbLocation)
        ctx.uiThread {
            activity.onLocationAdded(Location(dbLocation))
        }
    }
}
