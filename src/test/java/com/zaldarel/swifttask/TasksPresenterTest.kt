/*
 * Drives MainActivity in Robolectric by tapping real views, then reads back what its two
 * MainActivityFragment pages list: page 0 holds open tasks and page 1 done ones. Each test gets a
 * fresh activity that skips the intro. After each test, resetSingletons clears the database and
 * other singletons so no task carries over. Actions go through the quick add dialog, opened from
 * the fab, and through the dialogs that rows and category headers open. Results come back from
 * background work, so settle() runs between each action and the assertion after it. Reading always
 * goes through rows(), which lays out the RecyclerView at a fixed size, so only bound rows are
 * seen.
 */
package com.zaldarel.swifttask

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.GridLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.badoualy.datepicker.DatePickerTimeline
import com.thesurix.gesturerecycler.GestureAdapter
import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.util.DateHelper
import com.zaldarel.swifttask.util.checkbox.CircleCheckBox
import com.zaldarel.swifttask.view.adapter.CategoryAdapter
import com.zaldarel.swifttask.view.adapter.LocationAdapter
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

    /**
     * Replaced by restart(), so the helpers always read the activity that is running now rather
     * than a finished one.
     */
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // Clears the first_start flag before building, so the main screen shows at once and not
        // the intro.
        activity = startAsReturningUser()
    }

    /**
     * Closes the database and nulls the app's singletons; without this the next test would see
     * this test's tasks.
     */
    @After
    fun tearDown() = resetSingletons()

    @Test
    fun quickAddShowsTaskOnTodoPage() {
        addTask("Call Anna")

        // A new task appears only on the to-do page.
        assertEquals(listOf("Call Anna"), names(page(0)))
        assertEquals(emptyList<String>(), names(page(1)))
    }

    @Test
    fun quickAddKeepsSaveDisabledWhenEmptyAndLongPressSavesWithIcon() {
        val dialog = openQuickAdd()
        val edit = dialog.findViewById<EditText>(R.id.createTaskEditText)
        val save = dialog.findViewById<View>(R.id.createTaskButton)
        // Save starts disabled while the field is still empty.
        assertFalse(save.isEnabled)
        // Nor does the keyboard's Done store an empty task
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // settle waits for any background store to finish, so an empty list here means nothing was
        // stored, not that storing is still pending.
        settle()
        assertEquals(emptyList<String>(), names(page(0)))
        edit.setText("Buy milk")
        assertTrue(save.isEnabled)
        edit.setText("")
        assertFalse(save.isEnabled)

        edit.setText("Buy milk")
        // performLongClick returns true only when a long-click listener consumed the press, so
        // this also checks that save has one.
        assertTrue(save.performLongClick())
        settle()

        // A long-press save leaves the dialog open with its field cleared for the next task.
        assertTrue(dialog.isShowing)
        assertEquals("", edit.text.toString())
        assertEquals(listOf("Buy milk"), names(page(0)))
        // The stored task carries the icon named task_ic_cart, and its row shows the icon view.
        assertEquals("task_ic_cart", tasks(page(0)).single().icon)
        assertEquals(View.VISIBLE, row(page(0), "Buy milk").findViewById<View>(R.id.taskIcon).visibility)
    }

    @Test
    fun typedEscapeCharactersOpenPickersWhosePickIsInsertedAndExpandOpensEditor() {
        // Storing this first creates the category "family" and the place "market", so the pickers
        // below have stored names to offer.
        addTask("Call Anna #family @market")
        val dialog = openQuickAdd()
        val edit = dialog.findViewById<EditText>(R.id.createTaskEditText)
        val categories = dialog.findViewById<GridView>(R.id.categoryList)
        val places = dialog.findViewById<GridView>(R.id.locationList)
        val dates = dialog.findViewById<DatePickerTimeline>(R.id.datePicker)

        // A replacement running from a category's word into the next keeps the dialog working
        type(edit, "a #b cd")
        // On "a #b cd" the range 3 to 7 is "b cd", so the text becomes "a #x y", with an edit that
        // starts inside the category word and runs past its end; the test only needs this not to
        // throw.
        edit.text.replace(3, 7, "x y")
        // Clears the text so the real input starts from an empty field.
        edit.setText("")

        // The pickers offer the stored names that start with what was typed
        type(edit, "Buy milk #fam")
        settle()
        assertEquals(View.VISIBLE, categories.visibility)
        // Looks up the adapter position of "family" instead of assuming an order; single fails
        // unless the name appears exactly once.
        val family = (0 until categories.count).single { (categories.adapter as CategoryAdapter)[it] == "family" }
        // A null view and id 0 still reach the grid's item-click listener with this position.
        categories.performItemClick(null, family, 0)
        type(edit, "@mar")
        settle()
        // Typing @ hides the category picker and shows the place picker.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(categories.visibility, places.visibility))
        val market = (0 until places.count).single { (places.adapter as LocationAdapter)[it] == "market" }
        places.performItemClick(null, market, 0)
        type(edit, "*")
        // Typing * hides the place picker and shows the day timeline.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(places.visibility, dates.visibility))
        // The timeline starts today: its second day is tomorrow
        (dates.getChildAt(0) as ViewGroup).getChildAt(1).performClick()

        // Each pick replaced the typed prefix with the whole word and a trailing space: "#fam"
        // became "#family " and "@mar" became "@market ". The chosen day shows as the app's
        // localized "tomorrow" string.
        val text = "Buy milk #family @market *${activity.getString(R.string.tomorrow)} "
        assertEquals(text, edit.text.toString())
        // Expand closes the dialog and hands the whole text to the editor.
        dialog.findViewById<View>(R.id.expandButton).performClick()
        assertFalse(dialog.isShowing)
        // nextStartedActivity returns the intent the application recorded for the latest
        // startActivity call.
        val editor = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(CreateEditTaskActivity::class.java.name, editor.component!!.className)
        assertEquals(text, editor.getStringExtra("dialogString"))
        // The editor shows the date picked as Tomorrow
        val editorActivity = Robolectric.buildActivity(CreateEditTaskActivity::class.java, editor).setup().get()
        // Lets the editor finish parsing the handed-over text before its rows are read.
        settle()
        val dateRows = editorActivity.findViewById<ViewGroup>(R.id.datesWrapper)
        assertEquals(1, dateRows.childCount)
        // The one date row shows next midnight, which is the start of tomorrow, formatted as the
        // editor formats it.
        assertEquals(DateHelper.toLocalizedString(editorActivity, DateHelper.nextMidnight().time, false),
            dateRows.getChildAt(0).findViewById<TextView>(R.id.dateRowText).text.toString())
    }

    @Test
    fun checkMovesTaskToDoneAndUndoBringsItBack() {
        addTask("Call Anna")

        // check() also waits one second of looper time, since the row hands over to the presenter
        // after a delay.
        check(row(page(0), "Call Anna"))

        val snackbar = activity.findViewById<View>(R.id.floatingSnackbar)
        // Checking a task shows the floating snackbar, and the task moves from page 0 to page 1.
        assertEquals(View.VISIBLE, snackbar.visibility)
        assertEquals(emptyList<String>(), names(page(0)))
        assertEquals(listOf("Call Anna"), names(page(1)))
        // The snackbar's button undoes the check.
        snackbar.findViewById<View>(R.id.floatingSnackbarButton).performClick()
        settle()

        assertEquals(listOf("Call Anna"), names(page(0)))
        assertEquals(emptyList<String>(), names(page(1)))
    }

    @Test
    fun removeFromTaskDetailsAsksThenRemoves() {
        addTask("Call Anna")

        // A tap on the row opens the details dialog. Its remove button asks again through an
        // alert, and the positive button confirms.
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
        // Compared as sets because this test asserts no order on the done page.
        assertEquals(setOf("Call Anna", "Write report"), names(page(1)).toSet())

        // removeAllButton belongs to page 1's fragment; !! throws if that page has none.
        page(1).removeAllButton!!.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()

        assertEquals(emptyList<String>(), names(page(1)))
    }

    /**
     * A done task dated in the past stays at the next start while autoremove is off, and is
     * gone at the start after it is turned on.
     */
    @Test
    fun autoremoveRemovesOldDoneTasksAtStart() {
        // An open task dated later does not keep it
        addTask("Buy milk *24.12.2030")
        // "*01.03.2020" gives a date in the past, with the day first, so this done task is old
        // enough for autoremove.
        addTask("Pay rent *01.03.2020")
        check(row(page(0), "Pay rent"))
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

        // commit() writes at once, so the restarted activity reads the new value.
        prefs.edit().putBoolean("autoremove", false).commit()
        // Autoremove is applied when the activity starts, so a restart is what triggers it.
        restart()
        assertEquals(listOf("Pay rent"), names(page(1)))

        prefs.edit().putBoolean("autoremove", true).commit()
        restart()
        // With autoremove on, the old done task is gone after the restart.
        assertEquals(emptyList<String>(), names(page(1)))
    }

    @Test
    fun categoryColourChangeShowsOnTaskRow() {
        addTask("Call Anna #family")
        // A categorized task has a sortedCategory with a colour; the !! throws otherwise.
        val oldColour = tasks(page(0)).single().sortedCategory!!.color!!
        val codes = activity.presenter.colorCodes
        // Takes the first palette code that differs, ignoring case, so the pick is a real change.
        // For example, codes [#F44336, #2196F3] and an old colour of #f44336 give index 1.
        val index = codes.indexOfFirst { !it.equals(oldColour, true) }

        // The header opens the category dialog. Its colour button opens a popup whose grid the
        // test takes to follow colorCodes order.
        header(page(0), "#family").performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.categoryColor).performClick()
        val grid = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
            .findViewById<GridLayout>(R.id.menuGridLayout)
        grid.getChildAt(index).findViewById<View>(R.id.itemIcon).performClick()
        settle()

        // The row background is expected to be tinted with this code in SRC_ATOP mode.
        // PorterDuffColorFilter compares by colour and mode, so a fresh instance can be equal.
        val colour = PorterDuffColorFilter(Color.parseColor(codes[index]), PorterDuff.Mode.SRC_ATOP)
        assertEquals(colour, row(page(0), "Call Anna").findViewById<ImageView>(R.id.viewBg).colorFilter)
    }

    @Test
    fun removeCategoryMovesItsTasksToUncategorized() {
        addTask("Call Anna #family")
        // A task with a category is listed under that category's header.
        assertEquals(listOf("#family"), headers(page(0)))

        header(page(0), "#family").performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.removeCategoryButton).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()

        // Removing the category keeps the task and relists it under the uncategorized header.
        assertEquals(listOf(activity.getString(R.string.uncategorized)), headers(page(0)))
        assertEquals(listOf("Call Anna"), names(page(0)))
    }

    private fun restart() {
        // Finishes the old activity before starting anew, so the new one's start work runs against
        // the stored preferences.
        activity.finish()
        activity = startAsReturningUser()
    }

    private fun openQuickAdd(): Dialog {
        // The fab opens quick add; getLatestDialog returns the dialog shown most recently.
        activity.findViewById<View>(R.id.fab).performClick()
        return ShadowDialog.getLatestDialog()
    }

    private fun addTask(text: String) {
        val dialog = openQuickAdd()
        dialog.findViewById<EditText>(R.id.createTaskEditText).setText(text)
        // A short click on save stores the task; settle waits until it is listed.
        dialog.findViewById<View>(R.id.createTaskButton).performClick()
        settle()
    }

    /** Types the text one key at a time, at the caret. */
    private fun type(edit: EditText, text: String) = text.forEach { edit.text.insert(edit.selectionStart, it.toString()) }

    /** Taps a row's check box and lets the row's delayed hand-over to the presenter run. */
    private fun check(row: View) {
        row.findViewById<CircleCheckBox>(R.id.checkbox).performClick()
        // One second of looper time lets the row's delayed hand-over run; settle then finishes the
        // background work it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        settle()
    }

    /**
     * Pages are told apart by their "page" argument; single fails if no fragment, or more than
     * one, has the number.
     */
    private fun page(number: Int) = activity.supportFragmentManager.fragments
        .filterIsInstance<MainActivityFragment>().single { it.arguments?.getInt("page") == number }

    /**
     * The adapter's item type is erased at run time, so the cast is unchecked; placeholder items
     * are dropped because they are not tasks.
     */
    @Suppress("UNCHECKED_CAST")
    private fun tasks(page: MainActivityFragment) =
        (page.taskListView!!.adapter as GestureAdapter<Task, *>).data.filter { !it.isPlaceholder }

    /** The rows the page's list shows now, laid out and bound; none while the list is hidden. */
    private fun rows(page: MainActivityFragment): List<View> {
        val list = page.taskListView!!
        // A hidden list or one without an adapter gives no rows, so name checks on an empty page
        // see an empty list.
        if (list.visibility != View.VISIBLE || list.adapter == null) return emptyList()
        layOut(list)
        // Layout binds view holders. Idling runs what the binding posted, and the second layout
        // binds the changes that work made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        layOut(list)
        // findViewHolderForAdapterPosition gives null for positions not laid out, so only rows
        // that fit in 1920 px are returned.
        return (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
    }

    private fun layOut(list: RecyclerView) {
        val spec = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        // An exact 1080 by 1920 size, since a list that was never measured lays out no rows.
        list.measure(spec(1080), spec(1920))
        list.layout(0, 0, 1080, 1920)
    }

    /**
     * Rows without a taskName view, such as category headers, are left out.
     */
    private fun names(page: MainActivityFragment) =
        rows(page).mapNotNull { it.findViewById<TextView>(R.id.taskName)?.text?.toString() }

    private fun headers(page: MainActivityFragment) =
        rows(page).mapNotNull { it.findViewById<TextView>(R.id.categoryText)?.text?.toString() }

    /**
     * single throws if no row, or more than one, shows the name.
     */
    private fun row(page: MainActivityFragment, name: String) =
        rows(page).single { it.findViewById<TextView>(R.id.taskName)?.text?.toString() == name }

    /**
     * Same lookup as row(), but by header text such as "#family".
     */
    private fun header(page: MainActivityFragment, text: String) =
        rows(page).single { it.findViewById<TextView>(R.id.categoryText)?.text?.toString() == text }
}
