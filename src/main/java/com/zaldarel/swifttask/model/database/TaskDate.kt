package com.zaldarel.swifttask.model.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * This links tasks to dates. Deleting either the task or the date is declared to delete its link
 * rows.
 */
@Entity(tableName = "task_date",
       foreignKeys = [
       ForeignKey(
           entity = Task::class,
           parentColumns = arrayOf("id"),
           childColumns = arrayOf("todoId"),
           onDelete = ForeignKey.CASCADE
       ),
           ForeignKey(
               entity = Date::class,
               parentColumns = arrayOf("id"),
               childColumns = arrayOf("dateId"),
               onDelete = ForeignKey.CASCADE
           )
       ]
)
data class TaskDate(@ColumnInfo(name = "todoId") var taskId: Int,
                    @ColumnInfo(name = "dateId") var dateId: Int) {
    // Not named id: DateDAO.getDatesOfTask selects this table beside date with SELECT *, and a
    // cursor reads a name two columns share from the last one.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "taskDateId")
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
