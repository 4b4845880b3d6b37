package com.zaldarel.swifttask.model.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "date")

data class Date(@PrimaryKey(autoGenerate = true) var id: Int? = null) {
    var date: String = ""

    /**
     * Two dates are equal when the first ten characters of date match; id is ignored.
     */
    override fun equals(other: Any?): Boolean {
        val otherDate: Date = other as Date
        return this.date.subSequence(0, 10) == otherDate.date.subSequence(0, 10)
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
