package com.zaldarel.swifttask.model.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "todo")
data class Task(@PrimaryKey(autoGenerate = true) var id: Int? = null) {
    var name: String = ""
    var icon: String = ""
    @ColumnInfo(name = "timeCreated") var timeCreated: String = ""
    var note: String = ""
    @ColumnInfo(name = "done") var isDone: Boolean = false
    @ColumnInfo(name = "pinned" ) var isPinned: Boolean = false
    @ColumnInfo(name = "recurrence" ) var isRecurring: Boolean = false
    @ColumnInfo(name = "interval_day" ) var intervalDay: Int = 0
    @ColumnInfo(name = "interval_type") var intervalType: Int = 0
    var justNow: Boolean = false

    override fun equals(other: Any?): Boolean {
        // Equality and hash use id alone, so an edited copy still matches the saved row, and all
        // unsaved tasks with null id are equal.
        return this === other || (other is Task && id == other.id)
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
