/*
 * Resolves the text typed in the location field to a stored location. The exact-name query runs
 * off the main thread; on the UI thread an empty result opens the location picker, and otherwise
 * the first match is added.
 */
package com.zaldarel.swifttask

import android.widget.AutoCompleteTextView
import com.zaldarel.swifttask.model.Location
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class LocationLookup (private val activity: CreateEditTaskActivity) : (AnkoAsyncContext<CreateEditTaskActivity>) -> Unit {
    override fun invoke(ctx: AnkoAsyncContext<CreateEditTaskActivity>) {
        val locationDao = activity.database.locationDao()
        val text = activity.findViewById<AutoCompleteTextView>(R.id.addLocationText).text.toString()
        val locations = locationDao.findByExactName(text)
        ctx.uiThread {
            if (locations.isEmpty()) {
                // there is no such location in the database
                activity.showLocationPicker()
            } else {
                // adding the exact name works fine
                activity.onLocationAdded(Location(locations[0]))
            }
        }
    }
}
