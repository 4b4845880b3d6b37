package com.zaldarel.swifttask.model.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.zaldarel.swifttask.model.database.Date

@Dao
interface DateDAO {

    @Insert
    fun insert(date: Date) : Long

    @Update
    fun update(date: Date)

    /**
     * Removes every date that no task_date row points to at call time, such as after
     * TaskDateDAO.deleteByDateId.
     */
    @Query("DELETE FROM date WHERE id NOT IN (SELECT DISTINCT dateId FROM task_date)")
    fun deleteStumps()

    @Query("SELECT * FROM date ORDER BY date ASC")
    fun getAll() : List<Date>

    /**
     * Returns all dates of the task, whatever its done state, earliest first.
     */
    @Query("SELECT * FROM date st INNER JOIN task_date stl ON st.id = stl.dateId WHERE stl.todoId = :taskId ORDER BY st.date ASC")
    fun getDatesOfTask(taskId: Int) : List<Date>

    /* get the id of a date for a specific task */
    @Query("SELECT d.* FROM date d INNER JOIN task_date td ON d.id = td.dateId INNER JOIN todo t ON td.todoId = t.id WHERE t.id = :taskId AND d.date = :date")
    fun getIdOfTaskDate(taskId: Int, date: String) : Int

    /* get one date for each unfinished task
    *  in ascending order */
    @Query("SELECT d.* FROM date d INNER JOIN task_date td ON d.id = td.dateId INNER JOIN todo t ON td.todoId = t.id WHERE t.done = 0 GROUP BY t.id ORDER BY d.date ASC, t.id ASC")
    fun getSortedByDate() : List<Date>

    /* get one date for each task of the given done state
    *  in ascending order */
    @Query("SELECT d.* FROM date d INNER JOIN task_date td ON d.id = td.dateId INNER JOIN todo t ON td.todoId = t.id WHERE t.done = :done GROUP BY t.id ORDER BY d.date ASC, t.id ASC")
    fun getSortedByDate(done: Boolean) : List<Date>

    /**
     * d.date is compared as text with date('now', 'localtime'), a local 'YYYY-MM-DD' string, so
     * stored dates must start in that format for >= to order correctly.
     */
    @Query("SELECT d.* FROM date d INNER JOIN task_date td ON d.id = td.dateId INNER JOIN todo t ON td.todoId = t.id WHERE t.done = 0 AND d.date >= date('now', 'localtime')")
    fun getFutureDates() : List<Date>

    /* get all dates that have tasks linked to them which are set to today */
    @Query("SELECT d.* FROM date d INNER JOIN task_date td ON d.id = td.dateId INNER JOIN todo t ON td.todoId = t.id WHERE t.done = 0 AND d.date = date('now', 'localtime')")
    fun getTodayDates() : List<Date>

    /**
     * Links in task_date that point to this id stay behind; TaskDateDAO.deleteStumps clears them.
     */
    @Query("DELETE FROM date WHERE id = :id")
    fun deleteById(id: Int)
}
