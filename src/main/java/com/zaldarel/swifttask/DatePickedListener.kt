/*
 * Adds a date: once a day is picked, a time picker starting at 00:00 opens, and the combined
 * moment is appended to task.dates and shown in the layout.
 */
package com.zaldarel.swifttask

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.widget.DatePicker
import com.zaldarel.swifttask.util.DateHelper

class DatePickedListener(private val activity: CreateEditTaskActivity) : DatePickerDialog.OnDateSetListener {

    override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, day: Int) {
        // The time picker uses a 24-hour clock unless American dates are enabled.
        val tpDialog = TimePickerDialog(activity,

            TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->

                val date = DateHelper.fromFields(year, month, day, hourOfDay, minute)

                activity.task.dates.add(date)
                activity.addDateToLayout(date)
            },

            0, 0, activity.settings!!.isUseAmericanDate.not())

        tpDialog.show()
    }

}
