package com.zaldarel.swifttask.model.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "date")

data class Date(@PrimaryKey(autoGenerate = true) var id: Int? = null) {
    var date: String = ""

    /**
     * Two dates are equal when the first ten characters of date match; id is ignored. A shorter
     * date is compared whole, and anything that is not a Date is unequal.
     */
    override fun equals(other: Any?): Boolean {
        val otherDate: Date = other as? Date ?: return false
        return this.date.take(10) == otherDate.date.take(10)
    }

    override fun hashCode(): Int {
        return date.take(10).hashCode()
    }
}
