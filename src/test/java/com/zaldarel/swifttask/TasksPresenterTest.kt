package com.zaldarel.swifttask

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.thesurix.gesturerecycler.GestureAdapter
import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.util.checkbox.CircleCheckBox
import com.zaldarel.swifttask.view.fragment.MainActivityFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The main screen's jobs as a returning user meets them: quick add, done and undo, remove, remove
 * all done, and a category's colour and removal, each seen in the to-do and done lists.
 */
@RunWith(RobolectricTestRunner::class)
class TasksPresenterTest {

    private lateinit var activity: MainActivity

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_start", false).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
    }

    @After
    fun tearDown() = resetSingletons()

    @Test
    fun quickAddShowsTaskOnTodoPage() {
        addTask("Call Anna")

        assertEquals(listOf("Call Anna"), names(page(0)))
        assertEquals(emptyList<String>(), names(page(1)))
    }

    @Test
    fun quickAddKeepsSaveDisabledWhenEmptyAndLongPressSavesWithIcon() {
        val dialog = openQuickAdd()
        val edit = dialog.findViewById<EditText>(R.id.createTaskEditText)
        val save = dialog.findViewById<View>(R.id.createTaskButton)
        assertFalse(save.isEnabled)
        edit.setText("Buy milk")
        assertTrue(save.isEnabled)
        edit.setText("")
        assertFalse(save.isEnabled)

        edit.setText("Buy milk")
        assertTrue(save.performLongClick())
        settle()

        assertTrue(dialog.isShowing)
        assertEquals("", edit.text.toString())
        assertEquals(listOf("Buy milk"), names(page(0)))
        assertEquals("task_ic_cart", tasks(page(0)).single().icon)
        assertEquals(View.VISIBLE, row(page(0), "Buy milk").findViewById<View>(R.id.taskIcon).visibility)
    }

    @Test
    fun checkMovesTaskToDoneAndUndoBringsItBack() {
        addTask("Call Anna")

        check(row(page(0), "Call Anna"))

        val snackbar = activity.findViewById<View>(R.id.floatingSnackbar)
        assertEquals(View.VISIBLE, snackbar.visibility)
        assertEquals(emptyList<String>(), names(page(0)))
        assertEquals(listOf("Call Anna"), names(page(1)))
        snackbar.findViewById<View>(R.id.floatingSnackbarButton).performClick()
        settle()

        assertEquals(listOf("Call Anna"), names(page(0)))
        assertEquals(emptyList<String>(), names(page(1)))
    }

    @Test
    fun removeFromTaskDetailsAsksThenRemoves() {
        addTask("Call Anna")

        row(page(0), "Call Anna").performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.detailsRemoveButton).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()

        assertEquals(emptyList<String>(), names(page(0)))
    }

    @Test
    fun removeAllDoneTasksEmptiesDonePage() {
        addTask("Call Anna")
        addTask("Write report")
        check(row(page(0), "Call Anna"))
        check(row(page(0), "Write report"))
        assertEquals(setOf("Call Anna", "Write report"), names(page(1)).toSet())

        page(1).removeAllButton!!.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()

        assertEquals(emptyList<String>(), names(page(1)))
    }

    @Test
    fun categoryColourChangeShowsOnTaskRow() {
        addTask("Call Anna #family")
        val oldColour = tasks(page(0)).single().sortedCategory!!.color!!
        val codes = activity.presenter.getColorCodes()
        val index = codes.indexOfFirst { !it.equals(oldColour, true) }

        header(page(0), "#family").performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.categoryColor).performClick()
        val grid = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
            .findViewById<GridLayout>(R.id.menuGridLayout)
        grid.getChildAt(index).findViewById<View>(R.id.itemIcon).performClick()
        settle()

        val colour = PorterDuffColorFilter(Color.parseColor(codes[index]), PorterDuff.Mode.SRC_ATOP)
        assertEquals(colour, row(page(0), "Call Anna").findViewById<ImageView>(R.id.viewBg).colorFilter)
    }

    @Test
    fun removeCategoryMovesItsTasksToUncategorized() {
        addTask("Call Anna #family")
        assertEquals(listOf("#family"), headers(page(0)))

        header(page(0), "#family").performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.removeCategoryButton).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()

        assertEquals(listOf(activity.getString(R.string.uncategorized)), headers(page(0)))
        assertEquals(listOf("Call Anna"), names(page(0)))
    }

    private fun openQuickAdd(): Dialog {
        activity.findViewById<View>(R.id.fab).performClick()
        return ShadowDialog.getLatestDialog()
    }

    private fun addTask(text: String) {
        val dialog = openQuickAdd()
        dialog.findViewById<EditText>(R.id.createTaskEditText).setText(text)
        dialog.findViewById<View>(R.id.createTaskButton).performClick()
        settle()
    }

    /** Taps a row's check box and lets the row's delayed hand-over to the presenter run. */
    private fun check(row: View) {
        row.findViewById<CircleCheckBox>(R.id.checkbox).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        settle()
    }

    private fun page(number: Int) = activity.supportFragmentManager.fragments
        .filterIsInstance<MainActivityFragment>().single { it.arguments?.getInt("page") == number }

    @Suppress("UNCHECKED_CAST")
    private fun tasks(page: MainActivityFragment) =
        (page.taskListView!!.adapter as GestureAdapter<Task, *>).data.filter { !it.isPlaceholder }

    /** The rows the page's list shows now, laid out and bound; none while the list is hidden. */
    private fun rows(page: MainActivityFragment): List<View> {
        val list = page.taskListView!!
        if (list.visibility != View.VISIBLE || list.adapter == null) return emptyList()
        layOut(list)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        layOut(list)
        return (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
    }

    private fun layOut(list: RecyclerView) {
        val spec = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        list.measure(spec(1080), spec(1920))
        list.layout(0, 0, 1080, 1920)
    }

    private fun names(page: MainActivityFragment) =
        rows(page).mapNotNull { it.findViewById<TextView>(R.id.taskName)?.text?.toString() }

    private fun headers(page: MainActivityFragment) =
        rows(page).mapNotNull { it.findViewById<TextView>(R.id.categoryText)?.text?.toString() }

    private fun row(page: MainActivityFragment, name: String) =
        rows(page).single { it.findViewById<TextView>(R.id.taskName)?.text?.toString() == name }

    private fun header(page: MainActivityFragment, text: String) =
        rows(page).single { it.findViewById<TextView>(R.id.categoryText)?.text?.toString() == text }
}
