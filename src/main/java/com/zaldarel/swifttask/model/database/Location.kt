/*
 * Room entity for the location table whose equality and hash use only id.
 */
package com.zaldarel.swifttask.model.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "location")
data class Location(@PrimaryKey(autoGenerate = true) var id: Int? = null) {
    var name: String = ""
    /**
     * Nullable, so the column accepts NULL and a location can exist with no latlng.
     */
    var latlng: String? = null
    var locationUsedDate: Long = 0

    override fun equals(other: Any?): Boolean {
        return this === other || (other is Location && id == other.id)
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
