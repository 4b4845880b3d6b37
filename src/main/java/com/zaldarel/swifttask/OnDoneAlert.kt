/*
 * Gives an alert one neutral button labelled with R.string.okay whose handler is empty, so
 * pressing it only closes the dialog.
 */
package com.zaldarel.swifttask

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal object OnDoneAlert : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        with(builder) {
            neutralPressed(R.string.okay) {

            }
        }
    }
}
