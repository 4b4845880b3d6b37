/*
 * Input mode that, after the parent updates the end position, shows the new-task dialog's date
 * picker timeline on every edit.
 */
package com.zaldarel.swifttask.model.viewmodel

import android.view.View

import com.github.badoualy.datepicker.DatePickerTimeline
import com.zaldarel.swifttask.R
import com.zaldarel.swifttask.view.dialog.NewTaskDialog

class DateInputMode(newTaskDialog: NewTaskDialog, startPos: Int, endPos: Int)
    : InputMode(newTaskDialog, startPos, endPos) {

    override fun handleInput(text: CharSequence, start: Int, before: Int, count: Int) {
        // Runs first, so endPos already reflects this edit.
        super.handleInput(text, start, before, count)
        val picker =
            newTaskDialog.findViewById<DatePickerTimeline>(R.id.datePicker)
        picker.visibility = View.VISIBLE;
    }
}
