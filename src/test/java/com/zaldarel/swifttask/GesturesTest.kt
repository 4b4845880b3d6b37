package com.zaldarel.swifttask

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.thesurix.gesturerecycler.GestureAdapter
import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.model.builder.NotificationBuilder
import com.zaldarel.swifttask.model.database.AppDatabase
import com.zaldarel.swifttask.view.adapter.CategoryTaskRecyclerViewAdapter
import com.zaldarel.swifttask.view.fragment.MainActivityFragment
import org.jetbrains.anko.BackgroundExecutor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GesturesTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = resetSingletons()

    /** A returning user's start (no intro) with the given tasks typed into quick add. */
    private fun startWith(vararg tasks: String): MainActivity {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_start", false).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        settle()
        tasks.forEach { activity.presenter.addDataFromSwiftCharSequence(it); settle() }
        return activity
    }

    private fun todoList(activity: MainActivity): RecyclerView = activity.supportFragmentManager.fragments
        .filterIsInstance<MainActivityFragment>().single { it.arguments?.getInt("page") == 0 }.taskListView!!

    private fun <T> onDb(query: (AppDatabase) -> T): T = BackgroundExecutor.submit { query(AppDatabase.getInstance()) }.get()

    private fun categoriesOf(name: String) = onDb { db ->
        val task = db.taskDao().getAll().single { it.name == name }
        db.categoryDao().getCategoriesFromTask(task.id!!).map { db.categoryDao().getById(it).name }
    }

    /**
     * Job 8: a task dragged below another category's heading takes that category. The drag is
     * played as the gesture stub's ItemTouchHelper callback plays it: one step at a time, then the
     * drop is reported to the adapter's listener.
     */
    @Test
    fun draggingATaskOntoAnotherCategoryGroupGivesItThatCategory() {
        val activity = startWith("Buy milk #shopping", "Call Anna #work")
        val adapter = todoList(activity).adapter as CategoryTaskRecyclerViewAdapter
        val from = adapter.data.indexOfFirst { it.name == "Buy milk" }
        val heading = adapter.data.indexOfFirst { it.isPlaceholder && it.sortedCategory?.name == "work" }
        val to = if (heading > from) heading else heading + 1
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

        assertEquals(listOf("work"), categoriesOf("Buy milk"))
        assertEquals(listOf("work"), categoriesOf("Call Anna"))
    }

    /** Job 8: the pin button of a row pins its task and posts the task's pinned notification. */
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
}
