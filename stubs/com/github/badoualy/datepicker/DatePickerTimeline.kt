// Stand-in for datepicker-timeline's DatePickerTimeline, which no registry here serves: only the
// members this app calls. A scrollable row of days; a tap on a day selects it.
package com.github.badoualy.datepicker

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Shows DAYS days from the first visible date on. Months are counted from 0, as in Calendar.
 */
class DatePickerTimeline @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    HorizontalScrollView(context, attrs) {

    interface OnDateSelectedListener {
        fun onDateSelected(year: Int, month: Int, day: Int, index: Int)
    }

    private val row = LinearLayout(context)
    private var firstDate = dayOf(Calendar.getInstance())
    private var selectedIndex = -1
    private var onDateSelectedListener: OnDateSelectedListener? = null

    init {
        isHorizontalScrollBarEnabled = false
        row.orientation = LinearLayout.HORIZONTAL
        addView(row)
        buildDays()
    }

    fun setOnDateSelectedListener(listener: OnDateSelectedListener?) {
        onDateSelectedListener = listener
    }

    /**
     * Selects the day and reports it like a tap. A day outside the row is not selected.
     */
    fun setSelectedDate(year: Int, month: Int, day: Int) {
        val index = indexOf(year, month, day)
        if (index in 0 until DAYS) select(index)
    }

    /**
     * Starts the row at the day. The selection stays on its date while the row still holds it.
     */
    fun setFirstVisibleDate(year: Int, month: Int, day: Int) {
        val selectedDate = if (selectedIndex >= 0) dateAt(selectedIndex) else null
        firstDate = dayOf(Calendar.getInstance().apply { set(year, month, day) })
        buildDays()
        selectedIndex = if (selectedDate == null) -1 else indexOf(
            selectedDate[Calendar.YEAR], selectedDate[Calendar.MONTH], selectedDate[Calendar.DAY_OF_MONTH])
        if (selectedIndex !in 0 until DAYS) selectedIndex = -1
        markSelection()
        scrollTo(0, 0)
    }

    private fun buildDays() {
        row.removeAllViews()
        val weekday = SimpleDateFormat("EEE", Locale.getDefault())
        val width = (56 * resources.displayMetrics.density).toInt()
        for (index in 0 until DAYS) {
            val date = dateAt(index)
            val cell = TextView(context)
            cell.gravity = Gravity.CENTER
            cell.text = "${weekday.format(date.time)}\n${date[Calendar.DAY_OF_MONTH]}"
            cell.setOnClickListener { select(index) }
            row.addView(cell, LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    private fun select(index: Int) {
        selectedIndex = index
        markSelection()
        val cell = row.getChildAt(index)
        post { smoothScrollTo(cell.left - (width - cell.width) / 2, 0) }
        val date = dateAt(index)
        onDateSelectedListener?.onDateSelected(
            date[Calendar.YEAR], date[Calendar.MONTH], date[Calendar.DAY_OF_MONTH], index)
    }

    private fun markSelection() {
        for (index in 0 until row.childCount) {
            val cell = row.getChildAt(index) as TextView
            val selected = index == selectedIndex
            cell.isSelected = selected
            cell.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
            cell.setBackgroundColor(if (selected) SELECTED_BACKGROUND else Color.TRANSPARENT)
        }
    }

    private fun dateAt(index: Int): Calendar =
        (firstDate.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, index) }

    private fun indexOf(year: Int, month: Int, day: Int): Int {
        val date = dayOf(Calendar.getInstance().apply { set(year, month, day) })
        return Math.round((date.timeInMillis - firstDate.timeInMillis) / DAY_MILLIS.toDouble()).toInt()
    }

    private fun dayOf(calendar: Calendar): Calendar = calendar.apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    companion object {
        private const val DAYS = 365
        private const val DAY_MILLIS = 24 * 60 * 60 * 1000L
        private val SELECTED_BACKGROUND = Color.argb(48, 128, 128, 128)
    }
}
