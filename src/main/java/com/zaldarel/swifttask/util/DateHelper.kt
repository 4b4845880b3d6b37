package com.zaldarel.swifttask.util

import android.content.Context
import com.zaldarel.swifttask.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class DateHelper {
    companion object {
        private val TAG = DateHelper::class.java.simpleName

        // Formatting date formats for currently used languages
        private val dayMonth = SimpleDateFormat("dd.MM.")
        private val monthDay = SimpleDateFormat("MM/dd/")
        private val dayMonthYear = SimpleDateFormat("dd.MM.yyyy")
        private val monthDayYear = SimpleDateFormat("MM/dd/yyyy")
        private val dayMonthYearHourMinute = SimpleDateFormat("dd.MM.yyyy • HH:mm")
        /**
         * hh with the a marker gives a 12-hour clock with AM/PM. HH elsewhere is the 24-hour
         * clock.
         */
        private val monthDayYearHourMinute = SimpleDateFormat("MM/dd/yyyy • hh:mma")
        private val time = SimpleDateFormat("HH:mm")
        private val timeAmPm = SimpleDateFormat("hh:mma")

        /**
         * Database format with milliseconds and a numeric zone offset such as +0100. All these
         * shared SimpleDateFormat instances keep parse state, so they must not be used from
         * several threads at once.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")

        fun today(): Calendar {
            val cal = Calendar.getInstance()
            cal.time = Date()
            return cal
        }

        /**
         * Provides today's date, but always sets the internal time to
         * midnight (12:00 am)
         */
        fun todayMidnight(): Calendar {
            val cal = today()

            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)

            return cal
        }

        fun nextMidnight(): Calendar {
            val cal = Calendar.getInstance()

            // Increment the day by one
            cal.timeInMillis = System.currentTimeMillis()
            // The day is added before the time is cleared. Calendar.add rolls over month and year
            // ends, so the last day of a month becomes the first of the next.
            cal.add(Calendar.DATE, 1)

            // Now set the time back to midnight
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)

            return cal
        }

        fun setTimeToMidnight(date: Date): Date {
            val cal = Calendar.getInstance()
            cal.time = date

            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)

            return cal.time
        }

        fun toCalendar(date: Date): Calendar {
            val cal = Calendar.getInstance()
            cal.time = date
            return cal
        }

        /**
         * Converts the given java.util.Date object into a String by
         * using the SimpleDateFormat-class and providing the
         * right format with the given format-parameter. It returns the
         * formatted date in the current system language.
         */
        fun toLocalizedString(context: Context, date: Date, inAmericanFormat: Boolean): String {
            val cal = Calendar.getInstance()
            cal.time = date

            // Exactly 00:00 means the date has no time, so no time suffix is appended. Seconds are
            // not checked.
            return if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0)
                asReadableString(context, date, inAmericanFormat)
            else
                if (inAmericanFormat)
                    asReadableString(context, date, inAmericanFormat) + " • ${timeAmPm.format(date)}"
                else
                    asReadableString(context, date, inAmericanFormat) + " • ${time.format(date)}"
        }

        /**
         * Returns true if given time is midnight
         */
        fun isMidnight(date: Date): Boolean {
            val cal = Calendar.getInstance()
            cal.time = date
            // Only hour and minute are compared, so 00:00:59 still counts as midnight.
            return cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0
        }

        fun getTimeAsString(date: Date, isAmericanFormat: Boolean): String {
            return if (isAmericanFormat) {
                timeAmPm.format(date)
            } else {
                time.format(date)
            }
        }

        /**
         * Returns the database format for today's midnight
         */
        fun todayToDatabaseString(): String {
            return dateFormat.format(todayMidnight().time)
        }

        /**
         * Returns the database format for tomorrow's midnight
         */
        fun tomorrowToDatabaseString(): String {
            // Starting from today's midnight makes the result the very start of the next day.
            val tomorrowMidnight = todayMidnight()
            tomorrowMidnight.add(Calendar.DAY_OF_YEAR, 1)
            return dateFormat.format(tomorrowMidnight.time)
        }

        /**
         * Returns dd.MM.
         */
        fun asDayMonth(cal: Calendar): String {
            return dayMonth.format(cal.time)
        }

        /**
         * Returns MM/dd/
         */
        fun asMonthDay(cal: Calendar): String {
            return monthDay.format(cal.time)
        }

        /**
         * Returns the date as DD.MM.YYYY
         */
        fun asDayMonthYear(cal: Calendar): String {
            return asDayMonthYear(cal.time)
        }

        /**
         * Returns the date as DD.MM.YYYY
         */
        fun asDayMonthYear(date: Date): String {
            return dayMonthYear.format(date)
        }

        /**
         * Returns the date as MM/DD/YYYY
         */
        fun asMonthDayYear(cal: Calendar): String {
            return asMonthDayYear(cal.time)
        }

        /**
         * Returns the date as MM/DD/YYYY
         */
        fun asMonthDayYear(date: Date): String {
            return monthDayYear.format(date)
        }

        /**
         * Converts a DD.MM.YYYY string format into the corresponding
         * database format
         */
        fun dayMonthYearToDatabaseString(dayMonthYearString: String): String {
            // parse throws ParseException when the text does not start with this pattern. Parsing
            // is lenient, so out-of-range fields such as day 32 roll into the next month instead
            // of failing.
            val date: Date = dayMonthYear.parse(dayMonthYearString)
            return dateFormat.format(date)
        }

        /**
         * Converts a DD.MM.YYYY string format into a date
         */
        fun dayMonthYearToDate(dayMonthYearString: String): Date {
            return dayMonthYear.parse(dayMonthYearString)
        }

        /**
         * Converts a MM/DD/YYYY string format into the corresponding
         * database format
         */
        fun monthDayYearToDatabaseString(monthDayYearString: String): String {
            val date: Date = monthDayYear.parse(monthDayYearString)
            return dateFormat.format(date)
        }

        /**
         * Converts a MM/DD/YYYY string format into a date
         */
        fun monthDayYearToDate(monthDayYearString: String): Date {
            return monthDayYear.parse(monthDayYearString)
        }

        /**
         * Converts a date into database format
         */
        fun toDatabaseString(date: Date): String {
            return dateFormat.format(date)
        }

        /**
         * Converts a date from database format into a date
         */
        fun fromDatabaseString(date: String): Date {
            // Throws ParseException for text not in dateFormat. The zone offset in the text is
            // used, so the instant is kept.
            return dateFormat.parse(date)
        }

        /**
         * Returns a date built from the given fields,
         * with the time set to midnight
         */
        fun fromFields(year: Int, month: Int, day: Int): Date {
            // month is zero-based as in Calendar, where 0 means January. A day too large for the
            // month rolls over into the following month.
            val cal = today()

            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, month)
            cal.set(Calendar.DAY_OF_MONTH, day)
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)

            return cal.time
        }

        /**
         * Returns a date built from the given date
         * and time fields
         */
        fun fromFields(year: Int, month: Int, day: Int, hour: Int, minute: Int): Date {
            // hour is 0–23 on HOUR_OF_DAY. Seconds and milliseconds are cleared, so the result
            // compares equal to other times built the same way.
            val cal = today()

            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, month)
            cal.set(Calendar.DAY_OF_MONTH, day)
            cal.set(Calendar.HOUR_OF_DAY, hour)
            cal.set(Calendar.MINUTE, minute)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)

            return cal.time
        }

        /**
         * Converts the given java.util.Date object into a String by
         * using the SimpleDateFormat-class and providing the
         * right format with the given format-parameter. It returns the
         * formatted date in the current system language.
         */
        fun asReadableString(context: Context, date: Date, inAmericanFormat: Boolean): String {
            val today = today()
            val todayYear = today.get(Calendar.YEAR)
            val todayMonth = today.get(Calendar.MONTH)
            val todayDay = today.get(Calendar.DAY_OF_MONTH)

            val cal = Calendar.getInstance()
            cal.time = date

            // Compared field by field, so any time on today's calendar day matches, not just the
            // same instant.
            return if (cal.get(Calendar.YEAR) == todayYear
                    && cal.get(Calendar.MONTH) == todayMonth
                    && cal.get(Calendar.DAY_OF_MONTH) == todayDay
            ) {
                // Today
                context.getString(R.string.today)
            } else {
                // Tomorrow?
                cal.add(Calendar.DAY_OF_MONTH, -1)
                // cal is now one day earlier than the input. If that is today, the input is
                // tomorrow.
                if (cal.get(Calendar.YEAR) == todayYear
                        && cal.get(Calendar.MONTH) == todayMonth
                        && cal.get(Calendar.DAY_OF_MONTH) == todayDay
                ) {
                    // Tomorrow
                    context.getString(R.string.tomorrow)
                } else {
                    // Yesterday?
                    cal.add(Calendar.DAY_OF_MONTH, 2)
                    // Adding 2 leaves cal one day after the input. If that is today, the input was
                    // yesterday.
                    if (cal.get(Calendar.YEAR) == todayYear
                            && cal.get(Calendar.MONTH) == todayMonth
                            && cal.get(Calendar.DAY_OF_MONTH) == todayDay
                    ) {
                        // Yesterday
                        context.getString(R.string.yesterday)
                    } else {
                        // Neither today, nor tomorrow, nor yesterday!
                        // so lets print the weekday and date as string

                        val weekdays = context.resources.getStringArray(R.array.weekdays)
                        // Brings cal back to the input date before its weekday is read.
                        cal.add(Calendar.DAY_OF_MONTH, -1)

                        // DAY_OF_WEEK runs from 1 (Sunday) to 7. The weekdays array must therefore
                        // start with Sunday and have seven entries.
                        if (inAmericanFormat) {
                            "${weekdays[cal.get(Calendar.DAY_OF_WEEK) - 1]}, ${asMonthDayYear(date)}"
                        } else {
                            "${weekdays[cal.get(Calendar.DAY_OF_WEEK) - 1]}, ${asDayMonthYear(date)}"
                        }
                    }
                }
            }
        }

        /**
         * intervalType is a Calendar field constant such as Calendar.DATE. A negative interval
         * moves the date backwards.
         */
        fun add(date: Date, interval: Int, intervalType: Int): Date {
            val cal = Calendar.getInstance()
            cal.time = date

            cal.add(intervalType, interval)

            return cal.time
        }

        /**
         * Returns true if the given input date is with today's day
         */
        fun isToday(date: Date): Boolean {
            val today = today()
            val todayYear = today.get(Calendar.YEAR)
            val todayMonth = today.get(Calendar.MONTH)
            val todayDay = today.get(Calendar.DAY_OF_MONTH)

            val cal = Calendar.getInstance()
            cal.time = date

            return cal.get(Calendar.YEAR) == todayYear
                    && cal.get(Calendar.MONTH) == todayMonth
                    && cal.get(Calendar.DAY_OF_MONTH) == todayDay
        }

        /**
         * Returns true if the given input date is tomorrow
         */
        fun isTomorrow(date: Date): Boolean {
            val cal = Calendar.getInstance()
            cal.time = date
            // The date is moved back one day. If that lands on today, the input is tomorrow.
            cal.add(Calendar.DAY_OF_YEAR, -1)
            return isToday(cal.time)
        }

        /**
         * Returns true if given date occurs before today date
         */
        fun isBeforeToday(date: Date): Boolean {
            // Set the time of today to midnight
            val midnight = today()
            midnight.set(Calendar.HOUR_OF_DAY, 0)
            midnight.set(Calendar.MINUTE, 0)
            midnight.set(Calendar.SECOND, 0)
            midnight.set(Calendar.MILLISECOND, 0)

            val cal = Calendar.getInstance()
            cal.time = date

            // Strictly before today's midnight, so any time later today returns false.
            return cal.before(midnight)
        }

        /**
         * Returns whether if given date is undated (year 1900)
         */
        fun isUndated(date: Date): Boolean {
            val cal = Calendar.getInstance()
            cal.time = date

            // Year 1900 marks a task without a date. Any day in that year counts.
            return cal.get(Calendar.YEAR) == 1900
        }
    }

}
