/*
 * Replaces a date being edited: once a day is picked, a time picker preset to presetPickerDate's
 * hour and minute opens, and the chosen moment overwrites the edited entry in the task's dates and
 * its row on screen.
 */
package com.zaldarel.swifttask

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.widget.DatePicker
import com.zaldarel.swifttask.util.DateHelper
import java.util.Calendar

class DatePickedEditListener(
        private val activity: CreateEditTaskActivity,
        private val presetPickerDate: Calendar) : DatePickerDialog.OnDateSetListener {

    override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, day: Int) {
        val tpDialog = TimePickerDialog(activity,

                TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->

                    val date = DateHelper.fromFields(year, month, day, hourOfDay, minute)

                    // Needs dateBeingModified to be in task.dates and dateRowBeingModified to be
                    // set; indexOf matches by equals, so the first equal entry is the one
                    // overwritten.
                    val indexOfDate = activity.task.dates.indexOf(activity.dateBeingModified)
                    activity.task.dates[indexOfDate] = date
                    activity.setDateRowContents(activity.dateRowBeingModified!!, date)
                },

                presetPickerDate.get(Calendar.HOUR_OF_DAY),
                presetPickerDate.get(Calendar.MINUTE),

                activity.settings!!.isUseAmericanDate.not())

        tpDialog.show()
    }
}
