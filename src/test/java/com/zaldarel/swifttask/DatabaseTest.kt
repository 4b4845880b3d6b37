/*
 * Checks that quick-add strings saved through DataBuilder come back correctly through
 * TaskListFactory and the DAOs. Before each test, open creates the database and the builder
 * singleton. In the text, # marks a category, @ a place and * a day.month.year date. Two tests
 * read sorted lists whose header rows are placeholders holding the group's category or date; a
 * third checks that a category name is stored once.
 */
package com.zaldarel.swifttask

import com.zaldarel.swifttask.model.TaskListFactory
import com.zaldarel.swifttask.model.builder.DataBuilder
import com.zaldarel.swifttask.model.database.AppDatabase
import com.zaldarel.swifttask.util.CatchwordIconizer
import com.zaldarel.swifttask.util.DateHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The Room entities meet the DAOs' queries, so quick-add text is stored and listed.
 */
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var db: AppDatabase
    private lateinit var builder: DataBuilder

    @Before
    fun open() {
        db = AppDatabase.createAndGetInstance(app)
        // The builder gets two colour strings, and save uses it for every task in a test.
        builder = DataBuilder.createAndGetInstance(db, CatchwordIconizer.getSafeInstance(app), arrayOf("#F44336", "#2196F3"))
    }

    @After
    fun reset() = resetSingletons()

    private fun save(text: String) = inBackground { builder.buildAndSaveDataFromCharSequence(text) }

    @Test
    fun quickAddTextIsStoredWithItsCategoryPlaceAndDate() {
        val id = save("Buy milk #shopping @market *24.12.2026")

        // buildTaskFromId returns null for an unknown id, so the !! fails the test if the save did
        // not store the task.
        val task = inBackground { TaskListFactory(db).buildTaskFromId(id) }!!
        assertEquals("Buy milk", task.name)
        assertEquals(listOf("shopping"), task.categories.map { it.name })
        // fromFields takes a zero-based month: the text's month 12 is field 11.
        assertEquals(listOf(DateHelper.fromFields(2026, 11, 24)), task.dates)
        // The place keeps its own id, not the link row's or the task's
        val market = inBackground { db.locationDao().findByExactName("market") }.single()
        assertEquals(listOf("market" to market.id), task.locations.map { it.name to it.id })
    }

    @Test
    fun sortingsListTheTaskUnderItsHeaderRows() {
        save("Buy milk #shopping @market *24.12.2026")
        // The pause gives the two tasks different creation times, so the newest-first order below
        // is fixed.
        Thread.sleep(5)
        save("Call mom")
        val factory = TaskListFactory(db)

        // A header is a placeholder row carrying the group's category or date
        val byCategory = inBackground { factory.sortedByCategory(TaskListFactory.TASKS_TODO) }
        // Tasks with no category group under a None header, listed after the named categories.
        assertEquals(listOf("#shopping", "Buy milk", "#None", "Call mom"),
            byCategory.map { if (it.isPlaceholder) "#" + it.sortedCategory!!.name else it.name })

        val byDate = inBackground { factory.sortedByDate(TaskListFactory.TASKS_TODO) }
        assertEquals(listOf("*24.12.2026", "Buy milk", "*01.01.1900", "Call mom"),
            byDate.map { if (it.isPlaceholder) "*" + DateHelper.asDayMonthYear(it.sortedDate!!) else it.name })

        // Newest first, no headers
        val byCreation = inBackground { factory.sortedByCreationDate(TaskListFactory.TASKS_TODO) }
        assertEquals(listOf("Call mom", "Buy milk"), byCreation.map { it.name })
        assertTrue(byCreation.none { it.isPlaceholder })

        // An empty done list yields no rows at all, not even headers.
        assertEquals(0, inBackground { factory.sortedByCategory(TaskListFactory.TASKS_DONE) }.size)
    }

    @Test
    fun aSecondTaskReusesTheCategory() {
        save("Buy milk #shopping")
        save("Buy bread #shopping")

        // The second save finds the existing category instead of inserting a duplicate, so there
        // is one category row and one header.
        assertEquals(listOf("shopping"), inBackground { db.categoryDao().getAll() }.map { it.name })
        val byCategory = inBackground { TaskListFactory(db).sortedByCategory(TaskListFactory.TASKS_TODO) }
        assertEquals(1, byCategory.count { it.isPlaceholder })
        assertEquals(setOf("Buy milk", "Buy bread"), byCategory.filter { !it.isPlaceholder }.map { it.name }.toSet())
    }
}
