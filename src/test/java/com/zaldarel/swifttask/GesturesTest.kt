package com.zaldarel.swifttask

import android.app.Notification
import android.app.NotificationManager
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.thesurix.gesturerecycler.GestureAdapter
import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.model.builder.NotificationBuilder
import com.zaldarel.swifttask.model.database.AppDatabase
import com.zaldarel.swifttask.util.DateHelper
import com.zaldarel.swifttask.view.adapter.CategoryTaskRecyclerViewAdapter
import com.zaldarel.swifttask.view.fragment.MainActivityFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GesturesTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = resetSingletons()

    /** A returning user's start (no intro) in the given sort order, with the given tasks typed into quick add. */
    private fun startWith(vararg tasks: String, sorting: Int = TasksPresenter.SORT_BY_CATEGORY): MainActivity {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("current-sorting", sorting).commit()
        val activity = startAsReturningUser()
        tasks.forEach { activity.presenter.addDataFromSwiftCharSequence(it); settle() }
        return activity
    }

    private fun todoList(activity: MainActivity): RecyclerView = activity.supportFragmentManager.fragments
        .filterIsInstance<MainActivityFragment>().single { it.arguments?.getInt("page") == 0 }.taskListView!!

    private fun <T> onDb(query: (AppDatabase) -> T): T = inBackground { query(AppDatabase.getInstance()) }

    private fun categoriesOf(name: String) = onDb { db ->
        val task = db.taskDao().getAll().single { it.name == name }
        db.categoryDao().getCategoriesFromTask(task.id!!).map { db.categoryDao().getById(it).name }
    }

    private fun datesOf(name: String) = onDb { db ->
        val task = db.taskDao().getAll().single { it.name == name }
        db.dateDao().getDatesOfTask(task.id!!).map { DateHelper.asDayMonthYear(DateHelper.fromDatabaseString(it.date)) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun adapter(activity: MainActivity) = todoList(activity).adapter as GestureAdapter<Task, *>

    /**
     * Drags the named task to the given position, played as the gesture stub's ItemTouchHelper
     * callback plays it: one step at a time, then the drop is reported to the adapter's listener.
     */
    private fun drag(activity: MainActivity, name: String, to: Int) {
        val adapter = adapter(activity)
        val rows = adapter.data.toList()
        val times = rows.map { it.timeCreated?.time }
        val from = adapter.data.indexOfFirst { it.name == name }
        var at = from
        while (at != to) {
            val next = if (to > at) at + 1 else at - 1
            adapter.swap(at, next)
            at = next
        }
        @Suppress("UNCHECKED_CAST")
        val listener = GestureAdapter::class.java.getDeclaredField("dataChangeListener")
            .apply { isAccessible = true }.get(adapter) as GestureAdapter.OnDataChangeListener<Task>
        listener.onItemReorder(adapter.data[to], from, to)
        settle()
        // Only the stored time of the dragged task changes: the rows shown keep theirs
        assertEquals(times, rows.map { it.timeCreated?.time })
    }

    /** Drags the named task to the first place below the first heading that matches. */
    private fun dragBelow(activity: MainActivity, name: String, heading: (Task) -> Boolean) {
        val data = adapter(activity).data
        val from = data.indexOfFirst { it.name == name }
        val at = data.indexOfFirst { it.isPlaceholder && heading(it) }
        drag(activity, name, if (at > from) at else at + 1)
    }

    private fun names(activity: MainActivity) = adapter(activity).data.map { it.name.toString() }

    /** A task dragged below another category's heading takes that category. */
    @Test
    fun draggingATaskOntoAnotherCategoryGroupGivesItThatCategory() {
        val activity = startWith("Buy milk #shopping", "Call Anna #work")
        dragBelow(activity, "Buy milk") { it.sortedCategory?.name == "work" }

        assertEquals(listOf("work"), categoriesOf("Buy milk"))
        assertEquals(listOf("work"), categoriesOf("Call Anna"))
    }

    /** The pin button of a row pins its task and posts the task's pinned notification. */
    @Test
    fun pinButtonPinsTheTaskAndPostsItsNotification() {
        val activity = startWith("Call Anna")
        val list = todoList(activity)
        val position = (list.adapter as CategoryTaskRecyclerViewAdapter).data.indexOfFirst { it.name == "Call Anna" }
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.pin).performClick()
        settle()

        val task = onDb { it.taskDao().getAll().single() }
        assertTrue(task.isPinned)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(task.id!!)
        assertEquals("Call Anna", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(NotificationBuilder.PINNED_CHANNEL_ID, notification.channelId)
    }

    /**
     * Date order: an undated task dragged into a date's group gets that date, a dated one
     * dragged into another date's group has its date swapped, and one dragged into the undated
     * group loses its date. Creation order: a task dragged to the top or between two others takes
     * a creation time that keeps it there.
     */
    @Test
    fun draggingChangesDatesInTheDateListAndCreationTimesInTheCreationList() {
        val activity = startWith("Buy milk *24.12.2030", "Call Anna *25.12.2030", "Water plants", "Read book",
            sorting = TasksPresenter.SORT_BY_NOTIFICATION_DATE)
        val on = { day: String -> { it: Task -> DateHelper.asDayMonthYear(it.sortedDate!!) == day } }

        dragBelow(activity, "Water plants", on("24.12.2030"))
        dragBelow(activity, "Buy milk", on("25.12.2030"))
        dragBelow(activity, "Call Anna") { DateHelper.isUndated(it.sortedDate!!) }

        assertEquals(listOf("24.12.2030"), datesOf("Water plants"))
        assertEquals(listOf("25.12.2030"), datesOf("Buy milk"))
        assertEquals(emptyList<String>(), datesOf("Call Anna"))
        assertEquals(emptyList<String>(), datesOf("Read book"))

        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_sort))
        settle()
        val before = names(activity)
        drag(activity, before[3], 0)
        drag(activity, before[2], 1)
        activity.presenter.refreshTasks()
        settle()

        assertEquals(listOf(before[3], before[2], before[0], before[1]), names(activity))
    }

    /**
     * A category heading's add button opens quick add holding that category, a date
     * heading's holding that date; what is typed before it is saved with it.
     */
    @Test
    fun headingAddButtonOpensQuickAddWithItsCategoryOrDate() {
        val activity = startWith("Buy milk #shopping *24.12.2030")

        addUnderHeading(activity, "Buy bread") { it.sortedCategory?.name == "shopping" }
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_sort))
        settle()
        addUnderHeading(activity, "Pay rent") { true }

        assertEquals(listOf("shopping"), categoriesOf("Buy bread"))
        assertEquals(listOf("24.12.2030"), datesOf("Pay rent"))
    }

    /** Taps the add button of the first matching heading and types the name before the preset. */
    private fun addUnderHeading(activity: MainActivity, name: String, heading: (Task) -> Boolean) {
        val list = todoList(activity)
        val position = adapter(activity).data.indexOfFirst { it.isPlaceholder && heading(it) }
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.categoryAdd).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val edit = dialog.findViewById<EditText>(R.id.createTaskEditText)
        edit.text.insert(0, name)
        dialog.findViewById<View>(R.id.createTaskButton).performClick()
        settle()
    }
}
