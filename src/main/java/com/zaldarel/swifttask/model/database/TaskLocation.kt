package com.zaldarel.swifttask.model.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * This links tasks to locations. Deleting either the task or the location is declared to delete
 * its link rows.
 */
@Entity(tableName = "task_location",
    foreignKeys = [
        ForeignKey(
            entity = Task::class,
            parentColumns = arrayOf("id"),
            childColumns = arrayOf("todoId"),
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = Location::class,
            parentColumns = arrayOf("id"),
            childColumns = arrayOf("locId"),
            onDelete = ForeignKey.CASCADE
        )
    ]
)
data class TaskLocation(@ColumnInfo(name = "todoId") var taskId: Int,
                        @ColumnInfo(name = "locId") var locationId: Int) {
    // Not named id: LocationDAO.getLocationsOfTask selects this table beside location with SELECT *, and a
    // cursor reads a name two columns share from the last one.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "taskLocationId")
    var id: Int? = null

    // Links compare by the pair of ids, so a not yet inserted link with null id equals a stored
    // one.
    override fun equals(other: Any?): Boolean {
        return this === other || (other is TaskLocation && taskId == other.taskId &&
                locationId == other.locationId)
    }

    // Example: taskId 1 and locationId 7 give 1 * 31 + 7 = 38.
    override fun hashCode(): Int {
        return taskId * 31 + locationId
    }
}
