/*
 * Room access to the task_location rows that link tasks to locations.
 */
package com.zaldarel.swifttask.model.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.zaldarel.swifttask.model.database.TaskLocation

@Dao
interface TaskLocationDAO {

    @Insert
    fun insertAll(taskLocations: List<TaskLocation>)

    /**
     * Clears links whose location row is gone, for example after LocationDAO.delete.
     */
    @Query("DELETE FROM task_location WHERE locId NOT IN (SELECT id FROM location)")
    fun deleteStumps()

    @Query("DELETE FROM task_location WHERE locId = :locId")
    fun deleteByLocationId(locId: Int)

    @Query("SELECT * FROM task_location")
    fun getAll() : List<TaskLocation>
}
