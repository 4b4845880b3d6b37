/*
 * Room entity for the category table, with colorCode, from_time and to_time columns, where
 * equality and hashing rest on id alone.
 */
package com.zaldarel.swifttask.model.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "category")
data class Category(@PrimaryKey(autoGenerate = true) @ColumnInfo(name = "catId") var id: Int? = null) {
    var name: String = ""
    @ColumnInfo(name = "colorCode")
    var color: String = ""

    @ColumnInfo(name = "from_time")
    var fromTime: String = ""

    @ColumnInfo(name = "to_time")
    var toTime: String = ""

    var categoryUsedDate: Long = 0

    override fun equals(other: Any?): Boolean {
        // Two unsaved categories with null id are equal, and hashCode agrees by returning 0 for a
        // null id.
        return this === other || (other is Category && id == other.id)
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
