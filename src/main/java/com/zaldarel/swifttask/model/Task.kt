/*
 * Holds one task for display: stored fields, lists of categories, dates and locations, recurrence
 * settings, and the category or date it was grouped under. The two flag constructors make nameless
 * placeholder entries that serve as group headers in sorted lists. The string helpers turn each
 * list into multi-line text or a one-line summary naming the first item plus a count of the rest.
 */
package com.zaldarel.swifttask.model

import android.content.Context

import com.zaldarel.swifttask.R
import com.zaldarel.swifttask.util.DateHelper

import java.util.Date

data class Task (var name: CharSequence)
{
    /**
     * Stays -1 unless set by the full constructor or directly, so placeholders keep -1.
     */
    var id: Int = -1
    var timeCreated: Date? = null
    var isDone: Boolean = false
    var isPinned: Boolean = false
    var note: CharSequence = ""
    var icon: String? = null
    var categories: ArrayList<Category> = ArrayList()
    var dates: ArrayList<Date?> = ArrayList()
    var locations: ArrayList<Location> = ArrayList()
    var isRecurring: Boolean = false
    var intervalDay: Int = 0
    var intervalType: Int = 0
    var isPlaceholder: Boolean = false
    var sortedCategory: Category? = null
    var sortedDate: Date? = null

    /**
     * Header entry for a category group; sortedCategory is what the list groups on.
     */
    constructor(isPlaceholder: Boolean, category: Category): this("") {
        this.isPlaceholder = isPlaceholder
        this.sortedCategory = category
    }
    /**
     * Header entry for a date group; sortedDate decides where it sorts.
     */
    constructor(isPlaceholder: Boolean, date: Date): this("") {
        this.isPlaceholder = isPlaceholder
        this.sortedDate = date
    }

    constructor(id: Int, name: CharSequence, timeCreated: Date?, isDone: Boolean, isPinned: Boolean,
                note: CharSequence, icon: String): this(name) {
        this.id = id
        this.timeCreated = timeCreated
        this.isDone = isDone
        this.isPinned = isPinned
        this.note = note
        // An empty icon string leaves icon null, so callers can test for a missing icon with a
        // null check.
        if (icon != "")
            this.icon = icon
    }


    /**
     * Joins names with ", " then cuts the last two characters, e.g. Work and Home give "Work,
     * Home, " and then "Work, Home"; no categories give "".
     */
    fun getCategoriesAsString(): String {
        var string = ""
        categories.forEach { string += "${it.name}, " }
        return if (string.length > 1) string.substring(0, string.length-2) else string
    }

    fun getCategoriesAsOneLineString(context: Context): String {
        return when (categories.size) {
            0 -> ""
            1 -> categories[0].name
            else -> "${categories[0].name}  + ${categories.size-1} ${context.getString(R.string.more)}"
        }
    }

    /**
     * Null dates are skipped; each kept date ends with a newline, and the trailing one is cut off.
     */
    fun getDatesAsString(context: Context, inAmericanFormat: Boolean): String {
        var string = ""
        dates.forEach {
            if (it != null) string += "${DateHelper.toLocalizedString(context, it, inAmericanFormat)}\n"
        }
        return if (string.length > 1) string.substring(0, string.length-1) else string
    }

    fun getDatesAsOneLineString(context: Context, inAmericanFormat: Boolean): String {
        return when {
            dates.isEmpty() -> ""
            // Reads dates[0] with a non-null assertion, so the first date must not be null here,
            // unlike in getDatesAsString.
            dates.size == 1 -> DateHelper.toLocalizedString(context, dates[0]!!, inAmericanFormat)
            else -> "${DateHelper.toLocalizedString(context, dates[0]!!, inAmericanFormat)}  + ${dates.size-1} ${context.getString(R.string.more)}"
        }
    }

    /**
     * One name per line, with the trailing newline removed; empty list gives "".
     */
    fun getLocationsAsString(): String  {
        var string = ""
        locations.forEach {
            string += "${it.name}\n"
        }
        return if (string.length > 1) string.substring(0, string.length-1) else string
    }

    fun getLocationsAsOneLineString(context: Context): String  {
        return when (locations.size) {
            0 -> ""
            1 -> locations[0].name
            else -> "${locations[0].name}  + ${locations.size-1} ${context.getString(R.string.more)}"
        }
    }

    /**
     * Compares stored fields and the lists, but not name, intervalType, isPlaceholder or the
     * sorted fields; the unchecked cast means the argument must be a Task.
     */
    override fun equals(other: Any?): Boolean {
        other as Task
        return other.id == id &&
                other.timeCreated == timeCreated &&
                other.isDone == isDone &&
                other.isPinned == isPinned &&
                other.note == note &&
                other.icon == icon &&
                other.categories == categories &&
                other.dates == dates &&
                other.locations == locations &&
                other.isRecurring == isRecurring &&
                other.intervalDay == intervalDay
    }

    /**
     * Hash depends on id only, which equals compares.
     */
    override fun hashCode(): Int {
        return id
    }
}
