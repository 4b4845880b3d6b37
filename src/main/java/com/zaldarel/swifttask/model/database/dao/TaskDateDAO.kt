/*
 * Room access to the task_date table that links tasks to dates: inserts, reads and deletes.
 */
package com.zaldarel.swifttask.model.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.zaldarel.swifttask.model.database.TaskDate

@Dao
interface TaskDateDAO {

    @Insert
    fun insert(taskDate: TaskDate) : Long

    @Insert
    fun insertAll(taskDates: List<TaskDate>)

    /**
     * Removes links whose date row no longer exists.
     */
    @Query("DELETE FROM task_date WHERE dateId NOT IN (SELECT id FROM date)")
    fun deleteStumps()

    @Query("SELECT * FROM task_date")
    fun getAll() : List<TaskDate>

    @Query("DELETE FROM task_date WHERE dateId = :dateId")
    fun deleteByDateId(dateId: Int)
}
