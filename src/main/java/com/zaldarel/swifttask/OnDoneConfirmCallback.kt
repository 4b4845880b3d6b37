/*
 * Ignores the dialog and calls activity.onDone(false), as DoneConfirmDialog's yes button does.
 */
package com.zaldarel.swifttask

import android.content.DialogInterface

internal class OnDoneConfirmCallback (private val activity: CreateEditTaskActivity) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        activity.onDone(false)
    }
}
