/*
 * Background lookup of stored locations whose name matches exactly; the resulting list, together
 * with the name and coordinates, goes to AddLocationIfNewAction on the UI thread, which decides
 * whether to add.
 */
package com.zaldarel.swifttask

import com.google.android.gms.maps.model.LatLng
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class FindLocationAction(val presenter: TasksPresenter, val name: String, val latLng: LatLng) : (AnkoAsyncContext<TasksPresenter>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<TasksPresenter>) {
        var locList = presenter.database.locationDao().findByExactName(name)
        it.uiThread(AddLocationIfNewAction(presenter, name, latLng, locList))
    }
}
