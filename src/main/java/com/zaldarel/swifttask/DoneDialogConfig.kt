package com.zaldarel.swifttask

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

class DoneDialogConfig(private val activity: CreateEditTaskActivity) : (AlertBuilder<DialogInterface>) -> Unit {

    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        // Adds yes and no buttons; the yes handler receives the activity.
        builder.positiveButton(activity.getString(R.string.yes), OnDoneConfirmCallback(activity))
        builder.negativeButton(activity.getString(R.string.no), OnDoneNoOp1)
    }
}
