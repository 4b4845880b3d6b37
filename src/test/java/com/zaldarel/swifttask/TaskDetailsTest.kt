/*
 * Tests the task details dialog on a returning user's main screen, which @Before starts fresh for
 * each test. Tasks are stored through the presenter's text parser or through DataBuilder plus
 * refreshTasks. openDetails lays the to-do list out at a fixed size so its rows are bound, then
 * clicks the row bearing the name. shown reads a page's adapter data without placeholders, and
 * pickIcon maps a menu item id to its position in the popup's grid. The tests check the labels,
 * clipboard copies, the stored icon, and the share, edit and done buttons.
 */
package com.zaldarel.swifttask

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.GridLayout
import android.widget.PopupMenu
import android.widget.TextView
import com.thesurix.gesturerecycler.GestureAdapter
import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.model.builder.DataBuilder
import com.zaldarel.swifttask.view.dialog.TaskDetailsDialog
import com.zaldarel.swifttask.view.fragment.MainActivityFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Date

/**
 * The task details dialog, opened by a click on a task row of a returning user's main screen.
 */
@RunWith(RobolectricTestRunner::class)
class TaskDetailsTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = startAsReturningUser()
    }

    @After
    fun reset() = resetSingletons()

    @Test
    fun clickingATaskShowsItsDetails() {
        // The markers fill the dialog's fields: #shopping the category, @market the location and
        // *24.12.2030 the date, as asserted below.
        activity.presenter.addDataFromSwiftCharSequence("Buy milk #shopping @market *24.12.2030")
        settle()

        val dialog = openDetails("Buy milk")
        assertTrue(dialog.isShowing)
        assertEquals("Buy milk", text(dialog, R.id.detailsNameLabel))
        assertEquals("shopping", text(dialog, R.id.detailsCategoriesLabel))
        // endsWith is used because the date label may hold text before the date.
        assertTrue(text(dialog, R.id.detailsDatesLabel).endsWith("24.12.2030"))
        assertEquals("market", text(dialog, R.id.detailsLocationsLabel))
    }

    @Test
    fun longPressCopiesNameAndNoteAndIconMenuStoresTheIcon() {
        // Stored as the full editor stores a task with a note
        store(Task("Buy milk").apply { note = "two litres"; timeCreated = Date() })
        val dialog = openDetails("Buy milk")

        val clipboard = app.getSystemService(ClipboardManager::class.java)
        for ((label, copied) in listOf(R.id.detailsNameLabel to "Buy milk", R.id.detailsNoteLabel to "two litres")) {
            // performLongClick returns true only when a long-click listener handled the press.
            assertTrue(dialog.findViewById<View>(label).performLongClick())
            assertEquals(copied, clipboard.primaryClip!!.getItemAt(0).text.toString())
        }

        pickIcon(dialog, R.id.ic_car)
        // The icon is read back from the list's data, so this checks the stored and refreshed task
        // rather than the dialog alone.
        assertEquals("task_ic_car", shown(0).single().icon)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.taskIcon).visibility)
        // Picking R.id.none clears the icon to null and hides the dialog's icon view.
        pickIcon(dialog, R.id.none)
        assertNull(shown(0).single().icon)
        assertEquals(View.INVISIBLE, dialog.findViewById<View>(R.id.taskIcon).visibility)
    }

    @Test
    fun shareEditAndDoneActOnTheTask() {
        val id = store(Task("Buy milk").apply { timeCreated = Date() })
        val dialog = openDetails("Buy milk")

        dialog.findViewById<View>(R.id.detailsShareButton).performClick()
        // Share starts a chooser that wraps an ACTION_SEND intent carrying the task's name as
        // EXTRA_TEXT.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Buy milk", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString())

        dialog.findViewById<View>(R.id.detailsEditButton).performClick()
        // Edit dismisses the dialog and starts the editor with the task's id in taskId. The
        // default of -1 shows up if the extra is missing.
        assertFalse(dialog.isShowing)
        val editor = shadowOf(app).nextStartedActivity
        assertEquals(CreateEditTaskActivity::class.java.name, editor.component!!.className)
        assertEquals(id, editor.getIntExtra("taskId", -1))

        // A new dialog is opened because Edit has closed the first one.
        openDetails("Buy milk").findViewById<View>(R.id.detailsDoneButton).performClick()
        settle()
        // After Done the task leaves the to-do page and appears on the done page.
        assertEquals(emptyList<String>(), shown(0).map { it.name })
        assertEquals(listOf("Buy milk"), shown(1).map { it.name })
    }

    private fun store(task: Task): Int {
        // buildAndSaveDataFromObject returns the new id. refreshTasks then reloads the lists so
        // the row can be clicked.
        val id = inBackground { DataBuilder.getInstance().buildAndSaveDataFromObject(task) }
        activity.presenter.refreshTasks()
        settle()
        return id
    }

    private fun text(dialog: TaskDetailsDialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()

    private fun page(number: Int) = activity.supportFragmentManager.fragments
        .filterIsInstance<MainActivityFragment>().single { it.arguments?.getInt("page") == number }

    /** The tasks the page's list shows; none while the list is hidden. */
    @Suppress("UNCHECKED_CAST")
    private fun shown(number: Int): List<Task> {
        val list = page(number).taskListView!!
        // A hidden list or one without an adapter counts as empty, for example the to-do list once
        // its last task is done.
        if (list.visibility != View.VISIBLE || list.adapter == null) return emptyList()
        // Placeholder rows such as date headers are left out, so only real tasks are compared.
        return (list.adapter as GestureAdapter<Task, *>).data.filter { !it.isPlaceholder }
    }

    private fun openDetails(name: String): TaskDetailsDialog {
        val list = page(0).taskListView!!
        // Without a measure and layout the RecyclerView has no size and binds no view holders, so
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Advancing the main looper by one second lets the work posted by the layout run before
        // the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
            .single { it.findViewById<TextView>(R.id.taskName)?.text?.toString() == name }.performClick()
        return ShadowDialog.getLatestDialog() as TaskDetailsDialog
    }

    /** Opens the icon menu and taps the item that the menu resource lists under that id. */
    private fun pickIcon(dialog: TaskDetailsDialog, itemId: Int) {
        // A click on the task's colour view opens the icon popup.
        dialog.findViewById<View>(R.id.taskColor).performClick()
        // The menu resource is inflated into a throwaway PopupMenu only to learn its item order,
        // and the grid's children are taken to follow the same order.
        val menu = PopupMenu(activity, null).menu.also { activity.menuInflater.inflate(R.menu.menu_task_icons, it) }
        val index = (0 until menu.size()).single { menu.getItem(it).itemId == itemId }
        // The item's position picks the child in the popup's grid, and its icon view receives the
        // click.
        shadowOf(app).latestPopupWindow.contentView.findViewById<GridLayout>(R.id.menuGridLayout)
            .getChildAt(index).findViewById<View>(R.id.itemIcon).performClick()
        settle()
    }
}
