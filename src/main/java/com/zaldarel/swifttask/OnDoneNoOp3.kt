/*
 * Dialog callback with an empty invoke; the dialog argument goes unused.
 */
package com.zaldarel.swifttask

import android.content.DialogInterface

internal object OnDoneNoOp3 : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {

    }
}
