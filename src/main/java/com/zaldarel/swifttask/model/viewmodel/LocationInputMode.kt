/*
 * Location input mode. After the parent moves endPos, it shows the dialog's location list and
 * filters it by the text after the span's first character.
 */
package com.zaldarel.swifttask.model.viewmodel

import android.util.Log
import android.view.View
import android.widget.GridView

import com.zaldarel.swifttask.R
import com.zaldarel.swifttask.view.dialog.NewTaskDialog

class LocationInputMode(newTaskDialog: NewTaskDialog, startPos: Int, endPos: Int)
    : InputMode(newTaskDialog, startPos, endPos) {

    override fun handleInput(text: CharSequence, start: Int, before: Int, count: Int) {
        super.handleInput(text, start, before, count)
        val list = newTaskDialog.findViewById<GridView>(R.id.locationList)
        list.visibility = View.VISIBLE;
        // Both the log call and the comparison below need startPos..endPos to lie within text.
        Log.d("LocationInputMode", "handling: \"${text.subSequence(startPos, endPos)}\"")
        if(text.subSequence(startPos, endPos).toString() == "@") {
            newTaskDialog.updateLocationList("");
            return;
        }
        // For example, text "@ab" with span 0..3 gives the query "ab". A span that is "@" alone
        // was already handled above with an empty query.
        if(startPos+1 >= 0
            && text.length > startPos+1
            && endPos >= 0
            && text.length >= endPos
            && startPos+1 <= endPos) {
            val query = text.subSequence(startPos+1, endPos);
            newTaskDialog.updateLocationList(query.toString())
        }
    }

    override fun finalize(text: CharSequence, start: Int, before: Int, count: Int) {
        // unlike other modes, the range is not extended to the next space
    }
}
