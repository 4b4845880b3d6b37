package com.zaldarel.swifttask.model.viewmodel

import android.view.View
import android.widget.GridView

import com.zaldarel.swifttask.R
import com.zaldarel.swifttask.view.dialog.NewTaskDialog

class CategoryInputMode(newTaskDialog: NewTaskDialog, startPos: Int, endPos: Int)
    : InputMode(newTaskDialog, startPos, endPos) {

    override fun handleInput(text: CharSequence, start: Int, before: Int, count: Int) {
        super.handleInput(text, start, before, count)
        val list = newTaskDialog.findViewById<GridView>(R.id.categoryList)
        list.visibility = View.VISIBLE;
        // A range that runs past the text or ends before its start keeps the list as it is, as
        // when the guards below fail.
        if (endPos !in startPos..text.length) return;
        // startPos holds the '#'. While only '#' is typed, the list shows every category through
        // an empty query.
        if(text.subSequence(startPos, endPos).toString() == "#") {
            newTaskDialog.updateCategoryList("");
            return;
        }
        // The guards keep subSequence within text. When they fail, the list keeps its previous
        // content.
        if(startPos+1 >= 0
            && text.length > startPos+1
            && endPos >= 0
            && text.length >= endPos
            && startPos+1 <= endPos) {
            val query = text.subSequence(startPos+1, endPos);
            newTaskDialog.updateCategoryList(query.toString())
        }
    }
}
