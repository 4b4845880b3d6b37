/*
 * Room data access for locations: inserts, deletes, name lookups, and reads joined through
 * task_location, ordered newest first by locationUsedDate.
 */
package com.zaldarel.swifttask.model.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

import com.zaldarel.swifttask.model.database.Location

@Dao
interface LocationDAO {

    @Insert
    fun insert(location: Location) : Long

    @Insert
    fun insertAll(locations: List<Location>)

    @Delete
    fun delete(location: Location)

    @Query("SELECT * FROM location ORDER BY locationUsedDate DESC")
    fun getAll() : List<Location>

    /**
     * The caller supplies any LIKE wildcards, and at most three matches come back in alphabetical
     * order.
     */
    @Query("SELECT * FROM location WHERE name LIKE :name ORDER BY name LIMIT 3")
    fun findByName(name: String) : List<Location>

    @Query("SELECT * FROM location WHERE name = :name")
    fun findByExactName(name: String) : List<Location>

    @Query("SELECT * FROM location l INNER JOIN task_location tl ON l.id = tl.locId WHERE tl.todoId = :taskId ORDER BY l.locationUsedDate DESC")
    fun getLocationsOfTask(taskId: Int) : List<Location>

    @Query("SELECT l.* FROM location l " +
            "INNER JOIN task_location tl ON l.id = tl.locId " +
            "INNER JOIN todo t ON tl.todoId = t.id " +
            "WHERE t.done = 0 " +
            "GROUP BY tl.locId ORDER BY l.locationUsedDate DESC")
    /**
     * Returns locations linked to any unfinished task. GROUP BY tl.locId lists each location once,
     * however many tasks use it.
     */
    fun getAllTodoLocations(): List<Location>
}
