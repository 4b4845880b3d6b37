/*
 * Drives the task editor activity end to end under Robolectric. Each test starts the main screen
 * and opens the editor with the intent the main screen started. It types into fields and taps
 * buttons through small extension helpers on the editor, then checks the alert dialog messages and
 * what storedTasks reads back from the database. settle is called after each step whose effects
 * are read later. tearDown calls resetSingletons after every test.
 */
package com.zaldarel.swifttask

import android.Manifest
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.model.LatLng
import com.thesurix.gesturerecycler.GestureAdapter
import com.zaldarel.swifttask.model.Category
import com.zaldarel.swifttask.model.Location
import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.model.TaskListFactory
import com.zaldarel.swifttask.model.builder.DataBuilder
import com.zaldarel.swifttask.model.database.AppDatabase
import com.zaldarel.swifttask.util.DateHelper
import com.zaldarel.swifttask.view.adapter.TodoDonePageAdapter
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
import java.util.Date

/**
 * The full editor: opened as the app opens it, filled in as a user would.
 */
@RunWith(RobolectricTestRunner::class)
class CreateEditTaskTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The pickDate calls below pass the same three fields, so the date the picker saves can be
     * compared with this value.
     */
    private val christmas = DateHelper.fromFields(2030, 11, 24)

    @Before
    fun setUp() {
        // Location granted, so saving a task with places goes on to the main screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    @After
    fun tearDown() = resetSingletons()

    @Test
    fun savesAllFieldsAndTheMainListShowsIt() {
        val main = startAsReturningUser()
        // A place named "market" is stored first, so adding that name matches a known place. The
        // map-picker test shows that an unknown name opens the picker instead.
        inBackground { database().locationDao().insert(com.zaldarel.swifttask.model.database.Location().apply { name = "market" }) }
        val editor = openEditorByFabLongPress(main)

        editor.text(R.id.editTaskName, "Buy milk")
        editor.text(R.id.noteText, "two litres")
        editor.text(R.id.addCategoryText, "shopping")
        // The same text field is reused for each category: it is filled, then added, once per
        // entry.
        editor.click(R.id.addCategory)
        editor.text(R.id.addCategoryText, "food")
        editor.click(R.id.addCategory)
        editor.click(R.id.addDate)
        pickDate(2030, 11, 24)
        editor.text(R.id.addLocationText, "market")
        editor.click(R.id.addLocation)
        settle()
        editor.click(R.id.editFab)
        settle()

        assertStoredMilkTask("Buy milk")

        val next = shadowOf(editor).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(editor.isFinishing)
        val list = todoList(startAsReturningUser(next))
        // Placeholder rows are group headers, not tasks, so they are skipped.
        assertTrue(list.any { !it.isPlaceholder && it.name.toString() == "Buy milk" })
    }

    @Test
    fun editShowsTheFieldsAndSavingReplacesTheTask() {
        val main = startAsReturningUser()
        // store returns the new task's id. onOpenEditTask then makes the main screen start the
        // editor for that id, and startEditor picks up that intent.
        val id = store(Task("Buy milk").apply {
            timeCreated = Date()
            note = "two litres"
            categories = arrayListOf(Category("shopping"), Category("food"))
            dates = arrayListOf(christmas)
            locations = arrayListOf(Location("market"))
        })
        main.presenter.onOpenEditTask(id)
        val editor = startEditor(main)

        assertEquals("Buy milk", editor.findViewById<EditText>(R.id.editTaskName).text.toString())
        assertEquals("two litres", editor.findViewById<EditText>(R.id.noteText).text.toString())
        assertEquals(setOf("shopping", "food"), editor.rowTexts(R.id.categoriesWrapper).toSet())
        // The expected row text is built with the same formatting and the user's american-date
        // setting, so the check holds under either setting.
        assertEquals(listOf(DateHelper.toLocalizedString(editor, christmas, editor.settings!!.isUseAmericanDate)),
                editor.rowTexts(R.id.datesWrapper))
        assertEquals(listOf("market"), editor.rowTexts(R.id.locationsWrapper))

        editor.text(R.id.editTaskName, "Buy oat milk")
        // assertStoredMilkTask uses single(), so saving an edit must replace the task, not add a
        // second one.
        editor.click(R.id.editFab)
        settle()

        assertStoredMilkTask("Buy oat milk")
    }

    @Test
    fun recurringTaskIsSavedAsRecurring() {
        val editor = openEditorByFabLongPress(startAsReturningUser())

        editor.text(R.id.editTaskName, "Water plants")
        editor.click(R.id.setRecurring)
        // In recurring mode the picked start date becomes the task's only stored date, as the
        // assertion on dates shows.
        editor.click(R.id.startDate)
        pickDate(2030, 11, 24)
        editor.text(R.id.intervalDays, "3")
        editor.click(R.id.editFab)
        settle()

        val saved = storedTasks().single()
        assertTrue(saved.isRecurring)
        assertEquals(3, saved.intervalDay)
        assertEquals(listOf(christmas), saved.dates)
    }

    @Test
    fun refusedInputShowsItsMessageAndSavesNothing() {
        val editor = openEditorByFabLongPress(startAsReturningUser())

        // An empty name is refused before any other check.
        editor.click(R.id.editFab)
        assertEquals(app.getString(R.string.error_name_empty), latestAlertMessage())

        editor.text(R.id.editTaskName, "Water plants")
        editor.text(R.id.addCategoryText, "house plants")
        editor.click(R.id.addCategory)
        assertEquals(app.getString(R.string.error_contains_spaces), latestAlertMessage())
        assertEquals(0, editor.findViewById<ViewGroup>(R.id.categoriesWrapper).childCount)
        // Each refused entry is cleared afterwards. Otherwise a later save would stop on the
        // typed-but-not-added warning instead of the message under test.
        editor.text(R.id.addCategoryText, "")
        // The keyboard's Done on the empty field adds no category
        editor.findViewById<EditText>(R.id.addCategoryText).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(0, editor.findViewById<ViewGroup>(R.id.categoriesWrapper).childCount)

        editor.text(R.id.addLocationText, "my garden")
        editor.click(R.id.addLocation)
        assertEquals(app.getString(R.string.error_contains_spaces), latestAlertMessage())
        editor.text(R.id.addLocationText, "")

        editor.click(R.id.setRecurring)
        editor.click(R.id.editFab)
        assertEquals(app.getString(R.string.error_days_empty), latestAlertMessage())

        // A present interval of zero is refused with its own message, separate from an empty one.
        editor.text(R.id.intervalDays, "0")
        editor.click(R.id.editFab)
        assertEquals(app.getString(R.string.error_days_invalid), latestAlertMessage())

        // Settling before the read lets any pending save land. The checks then confirm that none
        // happened and that the editor stayed open.
        settle()
        assertTrue(storedTasks().isEmpty())
        assertFalse(editor.isFinishing)
    }

    @Test
    fun recurringTaskWithStartDateInThePastIsRefused() {
        val main = startAsReturningUser()
        val id = store(Task("Water plants").apply {
            timeCreated = Date()
            isRecurring = true
            intervalDay = 3
            dates = arrayListOf(DateHelper.fromFields(2020, 0, 1))
        })
        main.presenter.onOpenEditTask(id)
        val editor = startEditor(main)

        editor.click(R.id.editFab)
        settle()

        assertEquals(app.getString(R.string.error_startdate_in_past), latestAlertMessage())
        // The refused save leaves exactly the originally stored row with its id, so nothing was
        // replaced.
        assertEquals(listOf(id), storedTasks().map { it.id })
    }

    @Test
    fun typedButUnaddedCategoryOrPlaceWarnsBeforeSaving() {
        val editor = openEditorByFabLongPress(startAsReturningUser())
        editor.text(R.id.editTaskName, "Buy bread")

        editor.text(R.id.addCategoryText, "shopping")
        editor.click(R.id.editFab)
        assertEquals(app.getString(R.string.warning_text_typed_not_added_category), latestAlertMessage())
        // The negative button cancels the save.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        assertTrue(storedTasks().isEmpty())

        editor.text(R.id.addCategoryText, "")
        editor.text(R.id.addLocationText, "bakery")
        editor.click(R.id.editFab)
        assertEquals(app.getString(R.string.warning_text_typed_not_added_location), latestAlertMessage())
        // The positive button saves anyway and drops the typed place, so the task has no
        // locations.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()

        val saved = storedTasks().single()
        assertEquals("Buy bread", saved.name.toString())
        assertTrue(saved.locations.isEmpty())
    }

    @Test
    fun unknownPlaceIsPickedOnTheMap() {
        val editor = openEditorByFabLongPress(startAsReturningUser())
        editor.text(R.id.editTaskName, "Meet Anna")

        editor.text(R.id.addLocationText, "park")
        editor.click(R.id.addLocation)
        settle()
        // The picker exists only because "park" matches no stored place. It is the same dialog
        // object that is reused for the next place.
        val picker = editor.locationPickerDialog!!
        assertTrue(picker.isShowing)
        picker.googleMap!!.performClick(LatLng(52.52, 13.405))
        picker.findViewById<Button>(R.id.locationPickerSelect).performClick()
        settle()

        assertFalse(picker.isShowing)
        assertEquals(listOf("park"), editor.rowTexts(R.id.locationsWrapper))

        // The reused picker names the next place and starts with no point chosen
        editor.text(R.id.addLocationText, "cafe")
        editor.click(R.id.addLocation)
        settle()
        assertTrue(picker.findViewById<TextView>(R.id.locationPickerInfo).text.contains("cafe"))
        // Select stays disabled until a point has been tapped on the map.
        assertFalse(picker.findViewById<Button>(R.id.locationPickerSelect).isEnabled)
        picker.googleMap!!.performClick(LatLng(48.85, 2.35))
        picker.findViewById<Button>(R.id.locationPickerSelect).performClick()
        settle()
        editor.click(R.id.editFab)
        settle()

        val places = storedTasks().single().locations.associate { it.name to it.latlng }
        // Coordinates are stored as a "lat,lng" string: 52.52 and 13.405 become "52.52,13.405".
        assertEquals(mapOf("park" to "52.52,13.405", "cafe" to "48.85,2.35"), places)
    }

    /** The FAB's long press opens the editor. */
    private fun openEditorByFabLongPress(main: MainActivity): CreateEditTaskActivity {
        main.findViewById<View>(R.id.fab).performLongClick()
        return startEditor(main)
    }

    /** Starts the editor with the intent the main screen sent. */
    private fun startEditor(main: MainActivity): CreateEditTaskActivity {
        // setup() takes the editor through create, start and resume with the main screen's intent,
        // so fields are filled from that intent's task.
        val editor = Robolectric.buildActivity(CreateEditTaskActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle()
        return editor
    }

    /** Sets the date in the date picker the editor opened and taps its OK button. */
    private fun pickDate(year: Int, month: Int, day: Int) {
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(year, month, day)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The dialog hands the click on through the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun todoList(main: MainActivity): List<Task> {
        val pages = main.findViewById<ViewPager>(R.id.viewPager).adapter as TodoDonePageAdapter
        @Suppress("UNCHECKED_CAST")
        return (pages.todoFragment.taskListView!!.adapter as GestureAdapter<Task, *>).data
    }

    private fun CreateEditTaskActivity.text(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun CreateEditTaskActivity.click(id: Int) {
        findViewById<View>(id).performClick()
    }

    private fun CreateEditTaskActivity.rowTexts(wrapperId: Int): List<String> {
        val wrapper = findViewById<ViewGroup>(wrapperId)
        // Category, date and place rows all label themselves through the view with id dateRowText,
        // so one lookup serves every wrapper.
        return (0 until wrapper.childCount).map { wrapper.getChildAt(it).findViewById<TextView>(R.id.dateRowText).text.toString() }
    }

    /**
     * Only the most recent alert is read, so each message check must follow directly after the
     * action that shows it.
     */
    private fun latestAlertMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    private fun database() = AppDatabase.createAndGetInstance(app)

    /**
     * Saves through the DataBuilder singleton and returns the new task's id.
     */
    private fun store(task: Task): Int = inBackground { DataBuilder.getInstance().buildAndSaveDataFromObject(task) }

    /** The one stored task has the given name and the note, categories, date and place both milk tests enter. */
    private fun assertStoredMilkTask(name: String) {
        val saved = storedTasks().single()
        assertEquals(name, saved.name.toString())
        assertEquals("two litres", saved.note.toString())
        assertEquals(setOf("shopping", "food"), saved.categories.map { it.name }.toSet())
        assertEquals(listOf(christmas), saved.dates)
        assertEquals(listOf("market"), saved.locations.map { it.name })
    }

    private fun storedTasks(): List<Task> = inBackground { TaskListFactory(database()).sortedByCreationDate(TaskListFactory.TASKS_TODO) }
}
