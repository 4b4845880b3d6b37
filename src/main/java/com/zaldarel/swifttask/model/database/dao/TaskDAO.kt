package com.zaldarel.swifttask.model.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.zaldarel.swifttask.model.database.Task

@Dao
interface TaskDAO {

    @Insert
    fun insert(task: Task) : Long

    @Query("SELECT * FROM todo")
    fun getAll() : List<Task>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM todo WHERE id = :id")
    fun getTask(id: Int) : Task?

    @Query("UPDATE todo SET timeCreated = :timeCreated WHERE id = :id")
    fun updateTimeCreated(id: Int, timeCreated: String)

    @Query("UPDATE todo SET done = :done WHERE id = :id")
    fun updateTaskDoneStatus(id: Int, done: Boolean)

    @Query("UPDATE todo SET pinned = :pinned WHERE id = :id")
    fun updateTaskPinnedStatus(id: Int, pinned: Boolean)

    @Query("UPDATE todo SET icon = :icon WHERE id = :id")
    fun updateTaskIcon(id: Int, icon: String)

    // get all todos with categories filtered by category id
    @Query("SELECT t.* FROM todo t INNER JOIN task_category tc ON t.id = tc.todoId WHERE tc.catId = :id AND t.done = :done ORDER BY t.timeCreated DESC")
    fun getAllTasksInCategory(id: Int, done: Boolean) : List<Task>

    // get all todos without categories
    @Query("SELECT t.* FROM todo t WHERE t.id NOT IN (SELECT todoId FROM task_category) AND t.done = :done ORDER BY t.timeCreated DESC")
    fun getAllTasksWithoutCategory(done: Boolean) : List<Task>

    // get all todos which are connected with a location
    @Query("SELECT t.* FROM todo t " +
            "INNER JOIN task_location tl ON t.id = tl.todoId " +
            "INNER JOIN location l ON tl.locId = l.id " +
            "WHERE t.done = :done " +
            "GROUP BY t.id " +
            "ORDER BY t.timeCreated DESC")
    /**
     * GROUP BY t.id keeps a task that has several locations to a single row.
     */
    fun getAllTasksWithLocations(done: Boolean) : List<Task>

    // get all todos without dates
    @Query("SELECT t.* FROM todo t WHERE t.id NOT IN (SELECT todoId FROM task_date) AND t.done = :done ORDER BY t.timeCreated DESC")
    fun getAllTasksWithoutDate(done: Boolean) : List<Task>

    // get all reccuring todos
    @Query("SELECT * FROM todo WHERE " +
            "CASE WHEN (SELECT justNow FROM todo WHERE justNow == 1) == 1 THEN " +
            "timeCreated == (SELECT timeCreated FROM todo ORDER BY timeCreated DESC LIMIT 1) AND " +
            "(SELECT timeCreated FROM todo ORDER BY timeCreated DESC LIMIT 1) NOT IN (SELECT timeCreated FROM todo WHERE timeCreated < DATETIME('now') AND recurrence > 0 AND done == 0) AND " +
            "(SELECT timeCreated FROM todo WHERE id != (SELECT id FROM todo WHERE timeCreated == (SELECT timeCreated FROM todo ORDER BY timeCreated DESC LIMIT 1)) ORDER BY timeCreated DESC LIMIT 1) <= DATETIME(timeCreated) " +
            "ELSE " +
            "Recurrence > 0 AND timeCreated <= DATETIME('now') " +
            "AND timeCreated NOT IN (SELECT timeCreated FROM todo WHERE timeCreated < DATETIME('now') AND done == 0 AND Recurrence > 0) " +
            "AND id NOT IN (SELECT id FROM todo WHERE done > 0 AND (SELECT COUNT() FROM todo WHERE done == 0 AND Recurrence > 0) > 0) " +
            "END " +
            "ORDER BY timeCreated DESC "
    )
    /**
     * If some task has justNow = 1, the CASE returns at most the newest task by timeCreated. It
     * does so only when that time is not shared by an unfinished recurring task created before
     * now, and the second-newest time is not later than its own. Otherwise the subquery is NULL
     * and the ELSE branch applies. It keeps recurring tasks created up to now, unless an
     * unfinished recurring task created before now has the same timeCreated. It also drops every
     * done task whenever any unfinished recurring task exists.
     */
    fun getAllReccuringTasks() : List<Task>

    @Query("DELETE FROM todo WHERE id = :id")
    fun deleteTask(id: Int)

    // get all pinned todos
    @Query("SELECT t.* FROM todo t WHERE t.pinned = 1 AND t.done = 0 ORDER BY t.timeCreated DESC")
    fun getAllPinnedTasks() : List<Task>

    @Query("SELECT td.* FROM todo td " +
            "INNER JOIN task_location tl ON td.id = tl.todoId " +
            "INNER JOIN task_date tst ON td.id = tst.todoId " +
            "INNER JOIN date st ON tst.dateId = st.id " +
            "WHERE td.done = :done " +
            "AND st.id = :dateId")
    /**
     * Unlike getTaskOfDate, the join on task_location gives null for a task with no location. A
     * task with several locations yields several rows, and Room returns the first.
     */
    fun getTaskByDate(dateId: Int, done: Boolean) : Task?

    // get the todo of a date, whether it has locations or not
    @Query("SELECT t.* FROM todo t INNER JOIN task_date td ON t.id = td.todoId WHERE td.dateId = :dateId AND t.done = :done")
    fun getTaskOfDate(dateId: Int, done: Boolean) : Task?

    @Query("SELECT * FROM todo WHERE done = :done ORDER BY timeCreated DESC")
    fun getAllTasksSortedByCreationDate(done: Boolean) : List<Task>

    /**
     * Tasks are ordered by how many of the given ids they are linked to. With ids [1, 2], a task
     * linked to both counts 2 and comes before one linked only to 2.
     */
    @Query("SELECT DISTINCT t.* FROM todo t INNER JOIN task_location tl ON t.id = tl.todoId WHERE tl.locId IN (:locationIds) GROUP BY t.id ORDER BY COUNT(t.id) DESC")
    fun getAllTasksOfLocations(locationIds: List<Int>): List<Task>

    @Query("DELETE FROM todo WHERE done > 0")
    fun deleteAllDoneTasks()

    @Query("DELETE FROM todo WHERE id IN " +
            "(SELECT todo.id FROM todo LEFT JOIN task_date on todo.id = task_date.todoID " +
            "GROUP BY todo.id " +
            "HAVING " +
            "(SELECT MAX(Date) FROM date INNER JOIN task_date ON date.id = task_date.dateId " +
            "WHERE task_date.todoId == todo.id " +
            "ORDER BY date.date DESC) < date('now', 'localtime') " +
            "OR ifnull(todo.id,-1) || ifnull(task_date.dateId,-1) NOT IN " +
            "(SELECT ifnull(todo.id,-1) || ifnull(task_date.dateId,-1) FROM date " +
            "INNER JOIN task_date ON date.id = task_date.dateId " +
            "INNER JOIN todo ON todo.id = task_date.todoId " +
            "ORDER BY date.date ASC) " +
            ") AND pinned = 0 AND done = 1")
    /**
     * Deletes only done, unpinned tasks. One test is whether the latest linked date is before
     * today in local time: a task last dated yesterday goes, and one dated today stays. The other
     * test builds the grouped row's id followed by its dateId and checks it against pairs built
     * from the joined tables. A task with no date gives its id followed by -1 and a NULL maximum,
     * so this second test decides it.
     */
    fun deleteAllOldDoneTasks()
}
