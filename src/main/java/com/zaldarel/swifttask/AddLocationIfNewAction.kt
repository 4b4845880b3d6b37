/*
 * UI-thread step that runs after FindLocationAction's exact-name lookup: it adds the location only
 * when no stored location has that name, otherwise it tells the new-task dialog the location
 * already exists.
 */
package com.zaldarel.swifttask

import com.google.android.gms.maps.model.LatLng
import com.zaldarel.swifttask.model.database.Location

class AddLocationIfNewAction(val presenter: TasksPresenter, val name: String, val latLng: LatLng, val locList: List<Location>) : (TasksPresenter) -> Unit {
    override fun invoke(it: TasksPresenter) {
        // Don't create a location with a name that already exists!
        if (locList.isEmpty()) {
            presenter.onAddLocation(name, latLng)
        } else {
            presenter.newTaskDialog.onLocationAlreadyExists()
        }
    }
}
