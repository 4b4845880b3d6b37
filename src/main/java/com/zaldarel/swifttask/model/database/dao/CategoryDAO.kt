package com.zaldarel.swifttask.model.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.zaldarel.swifttask.model.database.Category

@Dao
interface CategoryDAO {

    @Insert
    fun insert(category: Category) : Long

    @Insert
    fun insertAll(categories: List<Category>)

    @Update
    fun update(category: Category)

    @Delete
    fun delete(category: Category)

    @Query("SELECT * FROM category ORDER BY categoryUsedDate DESC")
    fun getAll() : List<Category>

    @Query("SELECT * FROM category WHERE catId = :catId")
    fun getById(catId: Int) : Category

    /**
     * The caller must put any wildcards into name, since LIKE matches only the pattern given. At
     * most three rows come back, in alphabetical order.
     */
    @Query("SELECT * FROM category WHERE name LIKE :name ORDER BY name LIMIT 3")
    fun findByName(name: String) : List<Category>

    @Query("SELECT * FROM category WHERE name = :name")
    fun findByExactName(name: String) : List<Category>

    @Query("SELECT catId FROM task_category WHERE todoId = :taskId")
    fun getCategoriesFromTask(taskId: Int) : List<Int>

    @Query("SELECT c.* FROM category c INNER JOIN task_category tc ON c.catId = tc.catId " +
            "INNER JOIN todo t ON tc.todoId = t.id " +
            "WHERE t.done = :done " +
            "GROUP BY c.catId " +
            "ORDER BY c.categoryUsedDate DESC")
    /**
     * Returns only categories linked to at least one task with the given done state. GROUP BY
     * c.catId lists a category once, even when several such tasks share it.
     */
    fun getSortedByUsedDate(done: Boolean) : List<Category>

    @Query("UPDATE category SET colorCode=:colorCode WHERE catId=:catId")
    fun changeColorOf(catId: Int, colorCode: String)
}
