package com.zaldarel.swifttask.model.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

@Entity(tableName = "task_category",
    foreignKeys = [
        ForeignKey(
            entity = Task::class,
            parentColumns = arrayOf("id"),
            childColumns = arrayOf("todoId"),
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = Category::class,
            parentColumns = arrayOf("catId"),
            childColumns = arrayOf("catId"),
            onDelete = ForeignKey.CASCADE
        )
    ]
)
/**
 * Equality ignores the generated id and compares the task and category pair, so a loaded row
 * equals a freshly built one for the same pair.
 */
data class TaskCategory(@ColumnInfo(name = "todoId") var taskId: Int,
                        @ColumnInfo(name = "catId") var categoryId: Int) {
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null

    override fun equals(other: Any?): Boolean {
        return this === other || (other is TaskCategory && taskId == other.taskId &&
                categoryId == other.categoryId)
    }

    override fun hashCode(): Int {
        // Hash of the same pair, e.g. task 2 and category 5 give 2 * 31 + 5 = 67.
        return taskId * 31 + categoryId
    }
}
