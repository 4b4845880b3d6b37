package com.zaldarel.swifttask.model.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.zaldarel.swifttask.model.database.TaskCategory

@Dao
interface TaskCategoryDAO {

    /**
     * Returns the row id of the new link.
     */
    @Insert
    fun insert(taskCategory: TaskCategory) : Long

    @Insert
    fun insertAll(taskCategories: List<TaskCategory>)

    @Query("SELECT * FROM task_category")
    fun getAll() : List<TaskCategory>

    /* delete all links to a category by its id */
    @Query("DELETE FROM task_category WHERE catId = :catId")
    fun deleteByCategoryId(catId: Int)

    /* delete the link between a task and a category */
    @Query("DELETE FROM task_category WHERE todoId = :taskId AND catId = :categoryId")
    fun deleteByIds(taskId: Int, categoryId: Int)

    /* delete all links that do not point to a valid category */
    @Query("DELETE FROM task_category WHERE catId NOT IN (SELECT catId FROM category)")
    fun deleteStumps()
}
