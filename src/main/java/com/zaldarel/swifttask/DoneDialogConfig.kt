package com.zaldarel.swifttask

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

class DoneDialogConfig(private val activity: CreateEditTaskActivity) : (AlertBuilder<DialogInterface>) -> Unit {

    override fun invoke(p1: AlertBuilder<DialogInterface>) {
        // Adds yes and no buttons; the yes handler receives the activity.
        p1.positiveButton(activity.getString(R.string.yes), OnDoneConfirmCallback(activity))
        p1.negativeButton(activity.getString(R.string.no), OnDoneNoOp1)
    }
}
