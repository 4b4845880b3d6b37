/*
 * Sets up a yes/no alert: yes calls activity.onDone(false), while no has an empty handler, so
 * pressing it only closes the dialog.
 */
package com.zaldarel.swifttask

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal class DoneConfirmDialog (private val activity: CreateEditTaskActivity) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.positiveButton(activity.getString(R.string.yes)) {
            activity.onDone(false)
        }
        builder.negativeButton(activity.getString(R.string.no)) {

        }
    }
}
