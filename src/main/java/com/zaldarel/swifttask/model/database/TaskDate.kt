package com.zaldarel.swifttask.model.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * This links tasks to dates. Deleting either the task or the date is declared to delete its link
 * rows.
 */
@Entity(tableName = "tasks_dates",
       foreignKeys = [
       ForeignKey(
           entity = Task::class,
           parentColumns = arrayOf("id"),
           childColumns = arrayOf("task_id"),
           onDelete = ForeignKey.CASCADE
       ),
           ForeignKey(
               entity = Date::class,
               parentColumns = arrayOf("id"),
               childColumns = arrayOf("date_id"),
               onDelete = ForeignKey.CASCADE
           )
       ]
)
data class TaskDate(@ColumnInfo(name = "task_id") var taskId: Int,
                    @ColumnInfo(name = "date_id") var dateId: Int) {
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null

    // Links compare by the pair of ids, so a not yet inserted link with null id equals a stored
    // one.
    override fun equals(other: Any?): Boolean {
        return this === other || (other is TaskDate && taskId == other.taskId &&
                dateId == other.dateId)
    }

    // Example: taskId 3 and dateId 4 give 3 * 31 + 4 = 97.
    override fun hashCode(): Int {
        return taskId * 31 + dateId
    }
}
