/*
 * Runs the screen for creating or editing a task. It starts from the optional "taskId" and
 * "dialogString" intent extras, then fills the form. The field task is the shared model: each add,
 * edit or remove handler changes one of its lists and the matching row view together, so the two
 * stay in step. onDone validates the form and then either saves a new task through
 * saveNewTaskAndExit or hands an existing one to a background job. Slow work is done by job
 * objects passed to doAsync with this activity. A geofence setup that needs a permission first
 * parks its locations in cachedLocations until onRequestPermissionsResult reports back.
 */
package com.zaldarel.swifttask

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.model.LatLng
import com.zaldarel.swifttask.TasksPresenter.Companion.LOCATION_REQUEST_PICKER_CURRENT_LOCATION_ZOOM
import com.zaldarel.swifttask.TasksPresenter.Companion.LOCATION_REQUEST_PICKER_SETUP_GEOFENCES
import com.zaldarel.swifttask.TasksPresenter.Companion.LOCATION_REQUEST_PICKER_SETUP_MAP
import com.zaldarel.swifttask.model.Location
import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.model.TaskListFactory
import com.zaldarel.swifttask.model.builder.DataBuilder
import com.zaldarel.swifttask.model.builder.GeofenceBuilder
import com.zaldarel.swifttask.model.database.AppDatabase
import com.zaldarel.swifttask.model.settings.Settings
import com.zaldarel.swifttask.util.CatchwordIconizer
import com.zaldarel.swifttask.util.DateHelper
import com.zaldarel.swifttask.view.dialog.LocationPickerDialog
import com.zaldarel.swifttask.widget.CategoryAppWidgetProvider

import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_create_edit_task.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.noButton
import org.jetbrains.anko.yesButton

class CreateEditTaskActivity : AppCompatActivity() {
    /**
     * Assigned first thing in onCreate, and every later settings!! in this class depends on
     * onCreate having run.
     */
    var settings: Settings? = null
    lateinit var database: AppDatabase
    lateinit var dataBuilder: DataBuilder
    lateinit var taskListFactory: TaskListFactory

    /**
     * Lateinit: reading either list before it has been assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var allCategories: List<String>
    lateinit var allLocations: List<String>

    /**
     * A date row's click listener sets this and dateRowBeingModified together. The EDIT_DATE and
     * EDIT_DATE_TIME listeners in setDateTime then read both to find the entry in task.dates and
     * the row to redraw.
     */
    var dateBeingModified: Date? = null
    var dateRowBeingModified: View? = null
    /**
     * Date shown in startDate. It starts as today at midnight in onCreate, and it becomes the only
     * entry of task.dates when a recurring task is saved.
     */
    var startDateValue: Date? = null

    /**
     * Codes for setDateTime. A value other than the first four falls into its else branch, which
     * handles EDIT_START_DATE.
     */
    private val ADD_DATE = 0
    private val EDIT_DATE = 1
    private val ADD_DATE_TIME = 2
    private val EDIT_DATE_TIME = 3
    private val EDIT_START_DATE = 4

    var geofenceBuilder: GeofenceBuilder? = null
    /**
     * Holds the locations while a geofence permission request is pending. setupLocationsGeofences
     * clears it once the geofences are actually requested.
     */
    var cachedLocations: List<Location>? = null

    /**
     * Created on the first showLocationPicker call and then reused, so its name is refreshed on
     * every show.
     */
    var locationPickerDialog: LocationPickerDialog? = null

    /**
     * Starts as a blank task. onCreate replaces it when a dialogString is given, and onDone
     * compares its id with -1 to tell a new task from an existing one.
     */
    var task = Task("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = Settings(this)
        //Need to call setTheme() before setContentView()
        if (settings!!.isDarkTheme) {
            // The dark style is applied only when the setting is on; otherwise the theme stays the
            // one from the manifest.
            setTheme(R.style.AppTheme_NoActionBar_Dark)
        }
        setContentView(R.layout.activity_create_edit_task)

        database = AppDatabase.createAndGetInstance(this)

        val colorInts = resources.getIntArray(R.array.materialColors)
        // Drops the alpha byte and formats the rest as six uppercase hex digits. For example,
        // 0xFF123456 and 0xFFFFFF gives 0x123456, which becomes "#123456".
        val colorStrings = Array(colorInts.size) { String.format("#%06X", 0xFFFFFF and colorInts[it]) }

        dataBuilder = DataBuilder.createAndGetInstance(database, CatchwordIconizer.getSafeInstance(this), colorStrings)

        taskListFactory = TaskListFactory(database)

        // Check if this was called on a taskId
        val taskId = intent.extras?.takeIf { it.containsKey("taskId") }?.getInt("taskId")
        // Check if this was called on a taskString
        val dialogString = intent.extras?.getString("dialogString")

        if (taskId != null) {
            // The loading job runs off the main thread and receives this activity.
            doAsync(CreateEditTaskLoader(this, taskId))
        }

        if (!settings!!.isDarkTheme) {
            // make the navigation bar light
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The light navigation bar flag exists from API 26. It is ORed in so the flags
                // already set on the decor view are kept.
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
        }

        doAsync(CategoryLocationLoader(this))

        // Either a hardware Enter key event or the keyboard's Done action adds the category.
        // Returning true consumes the event; otherwise the editor falls back to its default
        // action.
        addCategoryText.setOnEditorActionListener { _, i, keyEvent ->
            val handled = (keyEvent != null && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER
                || i == EditorInfo.IME_ACTION_DONE)
            if (handled) {
                onAddCategory()
            }
            handled
        }

        addLocationText.setOnEditorActionListener { _, i, keyEvent ->
            val handled = (keyEvent != null && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER
                    || i == EditorInfo.IME_ACTION_DONE)
            if (handled) {
                onAddLocation()
            }
            handled
        }

        addDate.setOnClickListener {
            setDateTime(ADD_DATE)
        }

        addDateTime.setOnClickListener {
            setDateTime(ADD_DATE_TIME)
        }

        setRecurring.setOnClickListener {
            onRecurringClicked()
        }

        startDate.setOnClickListener {
            setDateTime(EDIT_START_DATE)
        }

        // Shows today in the date order chosen in settings. The same formatting appears in
        // setFields and in the start-date picker listener.
        startDate.text = if (settings!!.isUseAmericanDate) {
                DateHelper.asMonthDayYear(Calendar.getInstance())
            } else {
                DateHelper.asDayMonthYear(Calendar.getInstance())
            }
        startDateValue = DateHelper.todayMidnight().time

        // Spinner positions are used directly as task.intervalType: setFields selects by it, and
        // saveNewTaskAndExit reads selectedItemPosition.
        val spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.interval_types,
                R.layout.spinner_item)
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        intervalType.adapter = spinnerAdapter

        // After the start-date default and the spinner's adapter, so setFields' values stay.
        if (dialogString != null) {
            // Replaces the whole task, so any state from before this line is discarded.
            task = dataBuilder.buildTaskFromString(dialogString)
            setFields()
        }

        addCategoryText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Enables the plus button only while the field has text.
                addCategory.isEnabled = (s != null && s.isNotEmpty())
            }
        })
        // The watcher only fires on changes, so the button needs an explicit initial disabled
        // state.
        addCategory.isEnabled = false

        addCategory.setOnClickListener {
            onAddCategory()
        }

        addLocationText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                addLocation.isEnabled = (s != null && s.isNotEmpty())
            }
        })
        addLocation.isEnabled = false

        addLocation.setOnClickListener {
            onAddLocation()
        }

        editFab.setOnClickListener {
            // true runs the full validation. Warning dialogs later call onDone(false) to skip it.
            onDone(true)
        }
    }

    /**
     * If task is being edited this refreshes the fields with the current task's values
     */
    internal fun setFields() {
        editTaskName.setText(task.name, TextView.BufferType.EDITABLE)
        noteText.setText(task.note, TextView.BufferType.EDITABLE)
        for (category in task.categories) {
            addCategoryToLayout(category)
        }
        //Populate dates and locations
        if (task.isRecurring) {
            // onRecurringClicked toggles. This shows the recurring section only if it is hidden at
            // this point; if it were already visible, the call would hide it and set
            // task.isRecurring back to false.
            onRecurringClicked()
            if (task.dates.isNotEmpty()) {
                // For a recurring task, only the first date is used, and it is the start date. The
                // !! below throws if that entry is null.
                startDateValue = task.dates[0]
                startDate.text = if (settings!!.isUseAmericanDate) {
                    DateHelper.asMonthDayYear(task.dates[0]!!)
                } else {
                    DateHelper.asDayMonthYear(task.dates[0]!!)
                }
            }
            intervalDays.setText(task.intervalDay.toString(), TextView.BufferType.EDITABLE)
            intervalType.setSelection(task.intervalType)
        } else {
            // Null entries get no row but stay in task.dates.
            for (date in task.dates) {
                if (date != null) {
                    addDateToLayout(date)
                }
            }
        }

        for (location in task.locations) {
            addLocationToLayout(location)
        }
    }

    /**
     * Starts a date picker dialog for the given date type and applies the chosen date.
     */
    private fun setDateTime(dateType: Int) {
        val theme = if (settings!!.isDarkTheme) R.style.datepicker_Dark else R.style.datepicker
        val listener: DatePickerDialog.OnDateSetListener
        // Starts at today. The edit branches overwrite it so the picker opens on the date being
        // changed.
        val calendar = DateHelper.today()

        when (dateType) {
            ADD_DATE -> {
                listener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    val newDate = DateHelper.fromFields(year, month, dayOfMonth, 0, 0)
                    task.dates.add(newDate)
                    addDateToLayout(newDate)
                }
            }
            EDIT_DATE -> {
                calendar.time = dateBeingModified
                listener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    val newDate = DateHelper.fromFields(year, month, dayOfMonth, 0, 0)
                    // indexOf uses equals and finds the first equal entry. Replacing it in place
                    // keeps the list order the same as the row order.
                    val index = task.dates.indexOf(dateBeingModified)
                    task.dates[index] = newDate
                    // The existing row is reused. setDateRowContents rebinds its listeners to
                    // newDate, so later edits or removal match the new value.
                    setDateRowContents(dateRowBeingModified!!, newDate)
                }
            }
            ADD_DATE_TIME -> {
                listener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    val now = Calendar.getInstance()
                    TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                        val newDate = DateHelper.fromFields(year, month, dayOfMonth, hourOfDay, minute)
                        task.dates.add(newDate)
                        addDateToLayout(newDate)
                    }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                            DateFormat.is24HourFormat(this)).show()
                }
            }
            EDIT_DATE_TIME -> {
                calendar.time = dateBeingModified
                listener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                        val newDate = DateHelper.fromFields(year, month, dayOfMonth, hourOfDay, minute)
                        val index = task.dates.indexOf(dateBeingModified)
                        task.dates[index] = newDate
                        setDateRowContents(dateRowBeingModified!!, newDate)
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                            DateFormat.is24HourFormat(this)).show()
                }
            }
            else -> { //EDIT_START_DATE
                calendar.time = startDateValue
                listener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    val newDate = DateHelper.fromFields(year, month, dayOfMonth)
                    startDateValue = newDate
                    startDate.text = if (settings!!.isUseAmericanDate) {
                        DateHelper.asMonthDayYear(newDate)
                    } else {
                        DateHelper.asDayMonthYear(newDate)
                    }
                }
            }
        }

        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it passes through
        // unchanged. The listeners hand the zero-based month straight to fromFields.
        val month = calendar.get(Calendar.MONTH)
        val year = calendar.get(Calendar.YEAR)

        val datePickerDialog = DatePickerDialog(this, theme, listener, year, month, day)

        if (dateType == EDIT_START_DATE) {
            // Days before now are not selectable in this picker. onDone still checks the value,
            // because startDateValue can also come from a loaded task in setFields.
            datePickerDialog.datePicker.minDate = Date().time
        }

        datePickerDialog.show()
    }

    /**
     * Takes the date sent by the date picker and adds its as a row to the linear layout.
     */
    internal fun addDateToLayout(date: Date) {
        // Inflated without a parent, so the row's root layout attributes are not applied and
        // addView gives it default layout parameters.
        val dateRow = layoutInflater.inflate(R.layout.date_row, null)

        setDateRowContents(dateRow, date)

        datesWrapper.addView(dateRow)
    }

    /**
     * Updates an existing row item with new contents
     */
    internal fun setDateRowContents(dateRow: View, date: Date) {
        val textView = dateRow.findViewById<TextView>(R.id.dateRowText)
        textView.text = DateHelper.toLocalizedString(this, date, settings!!.isUseAmericanDate)

        // The listener captures this date and this row, which is how a click tells setDateTime
        // what it is editing.
        textView.setOnClickListener {
            dateBeingModified = date
            dateRowBeingModified = dateRow
            if (DateHelper.isMidnight(date)) {
                setDateTime(EDIT_DATE)
            } else {
                setDateTime(EDIT_DATE_TIME)
            }
        }

        val imageButton = dateRow.findViewById<ImageButton>(R.id.dateRowRemoveButton)

        imageButton.setOnClickListener {
            // Removal captures the same date. After an edit, setDateRowContents runs again and
            // this listener is replaced with one for the new date.
            onRemoveDate(date, dateRow)
        }
    }

    /**
     * Is called when a date is removed.
     * Delete the date from the task and view.
     */
    private fun onRemoveDate(date: Date, v: View) {
        // List.remove drops only the first entry equal to date.
        task.dates.remove(date)
        datesWrapper.removeView(v)
    }

    /**
     * Is called when the recurring button is clicked, toggles recurring wrapper and dates wrapper.
     */
    private fun onRecurringClicked() {
        // The wrapper's visibility decides the direction of the toggle, and task.isRecurring
        // follows it. Dates already in task.dates are only hidden here, not cleared.
        if (recurringWrapper.visibility.equals(View.GONE)) {
            task.isRecurring = true
            recurringWrapper.visibility = View.VISIBLE
            addDate.visibility = View.GONE
            addDateTime.visibility = View.GONE
            datesWrapper.visibility = View.GONE
        } else {
            task.isRecurring = false
            recurringWrapper.visibility = View.GONE
            addDate.visibility = View.VISIBLE
            addDateTime.visibility = View.VISIBLE
            datesWrapper.visibility = View.VISIBLE
        }
    }

    /**
     * Is called when a category is added with the plus button, adds it to the layout and to the
     * task.
     */
    internal fun onAddCategory() {
        // An empty field adds nothing, as its disabled plus button does.
        if (addCategoryText.text.isEmpty()) return
        // A name with a space is rejected with an alert. The text stays in the field so it can be
        // corrected.
        if (addCategoryText.text.contains(" ")) {
            alert(this.getString(R.string.error_contains_spaces)) {
                neutralPressed(this@CreateEditTaskActivity.getString(R.string.okay)) {}
            }.show()

        } else {
            val category = com.zaldarel.swifttask.model.Category(addCategoryText.text.toString())
            task.categories.add(category) //Add category to task

            addCategoryToLayout(category)

            // Clearing the field also disables the plus button through the watcher, and it keeps
            // onDone from warning about a category that was typed but not added.
            addCategoryText.text.clear()
        }
    }

    /**
     * Adds a category view row to the category wrapper.
     */
    private fun addCategoryToLayout(category: com.zaldarel.swifttask.model.Category) {
        // Categories reuse the date_row layout and its view ids; only the text and the remove
        // action differ.
        val categoryRow = layoutInflater.inflate(R.layout.date_row, null)

        val textView = categoryRow.findViewById<TextView>(R.id.dateRowText)
        textView.text = category.name

        val imageButton = categoryRow.findViewById<ImageButton>(R.id.dateRowRemoveButton)

        imageButton.setOnClickListener {
            onRemoveCategory(category, categoryRow)
        }

        categoriesWrapper.addView(categoryRow)
    }

    /**
     * Is called when a category is removed. Delete the category from the task and view.
     */
    private fun onRemoveCategory(category: com.zaldarel.swifttask.model.Category, v: View) {
        task.categories.remove(category)
        categoriesWrapper.removeView(v)
    }

    /**
     * Is called when a location is added. Check if the location is already in the database.
     * If it is fetch it and attach it to the layout, if not let the user pick it on a map.
     */
    internal fun onAddLocation() {
        // Same space rule as categories. An empty field is not rejected here.
        if (addLocationText.text.contains(" ")) {
            alert(this.getString(R.string.error_contains_spaces)) {
                neutralPressed(this@CreateEditTaskActivity.getString(R.string.okay)) {}
            }.show()

        } else {
            // The lookup runs in the background with this activity.
            doAsync(LocationLookup(this))
        }
    }

    fun showLocationPicker() {
        if (locationPickerDialog == null) {
            val style = if (settings!!.isDarkTheme) R.style.DetailsDialog_Dark else R.style.DetailsDialog
            // The first call fixes the dialog's style and initial name. Later calls only update
            // locationName below.
            locationPickerDialog = LocationPickerDialog(this, style,
                    addLocationText.text.toString())
        }

        // Set on every show because the dialog instance is reused across additions.
        locationPickerDialog!!.locationName = addLocationText.text.toString()
        locationPickerDialog!!.show()
    }

    fun onAddLocation(name: String, latLng: LatLng) {
        val location = com.zaldarel.swifttask.model.database.Location()
        location.name = name
        // Stored as "latitude,longitude" using Double's default text form. For example, 52.5 and
        // 13.4 become "52.5,13.4".
        location.latlng = "${latLng.latitude},${latLng.longitude}"

        // The new database location is inserted by a background job together with this activity.
        doAsync(LocationInsert(this, location))
    }

    internal fun onLocationAdded(location: Location) {
        // Dismisses the picker only if it exists and is showing, so this also works when no map
        // pick took place.
        if (locationPickerDialog != null) {
            if (locationPickerDialog!!.isShowing) {
                locationPickerDialog?.dismiss()
            }
        }
        task.locations.add(location)

        addLocationToLayout(location)

        // Clearing the field keeps onDone's unadded-location warning from firing.
        addLocationText.text.clear()
    }

    /**
     * Adds a location row to the layout.
     */
    private fun addLocationToLayout(location: Location) {
        val locationRow = layoutInflater.inflate(R.layout.date_row, null)

        val textView = locationRow.findViewById<TextView>(R.id.dateRowText)
        textView.text = location.name

        val imageButton = locationRow.findViewById<ImageButton>(R.id.dateRowRemoveButton)

        imageButton.setOnClickListener {
            onRemoveLocation(location, locationRow)
        }

        locationsWrapper.addView(locationRow)
    }

    /**
     * Is called when a location is removed. Delete the location from the task and view.
     */
    private fun onRemoveLocation(location: Location, v: View) {
        task.locations.remove(location)
        locationsWrapper.removeView(v)
    }

    /**
     * Checks the fields of the activity for empty plus valid input, then saves it to the database.
     */
    internal fun onDone(check: Boolean) {
        // With check false, every test is skipped. The yes buttons below use this to go on after a
        // warning, and the earlier tests had already passed in that first pass.
        if (check) { //Check if fields valid
            // set name
            if (editTaskName.text.isEmpty()) {
                alert(getString(R.string.error_name_empty)) {
                    neutralPressed(this@CreateEditTaskActivity.getString(R.string.okay)) {}
                }.show()
                return
            }
            // Recurring tasks also need a start date that is not before today and an interval of
            // at least 1. For example, an interval text of "0" is rejected.
            if (task.isRecurring) {
                if (startDateValue == null) {
                    alert(R.string.error_startdate_in_past) {
                        neutralPressed(R.string.okay) {}
                    }.show()
                    return
                }
                if (DateHelper.isBeforeToday(startDateValue!!)) {
                    alert(R.string.error_startdate_in_past) {
                        neutralPressed(R.string.okay) {}
                    }.show()
                    return
                }
                if (intervalDays.text.isEmpty()) {
                    alert(getString(R.string.error_days_empty)) {
                        neutralPressed(this@CreateEditTaskActivity.getString(R.string.okay)) {}
                    }.show()
                    return
                }
                if (intervalDays.text.toString().toInt() < 1) {
                    alert(getString(R.string.error_days_invalid)) {
                        neutralPressed(this@CreateEditTaskActivity.getString(R.string.okay)) {}
                    }.show()
                    return
                }
            }
            // check for unadded category
            if (addCategoryText.text.isNotEmpty()) {
                alert(getString(R.string.warning_text_typed_not_added_category)) {
                    yesButton { onDone(false) }
                    noButton {}
                }.show()
                return
            }
            // check for unadded location
            if (addLocationText.text.isNotEmpty()) {
                alert(getString(R.string.warning_text_typed_not_added_location)) {
                    yesButton { onDone(false) }
                    noButton {}
                }.show()
                return
            }
        }

        // An id of -1 marks a task not yet stored. Any other id goes to a background job with this
        // activity.
        if (task.id != -1) {
            doAsync(DoneDeleteTask(this))
        } else {
            saveNewTaskAndExit()
        }
    }

    internal fun saveNewTaskAndExit() {
        // Runs on the main thread to copy the form into task before the background job starts.
        task.timeCreated = Date()
        task.name = editTaskName.text
        task.note = noteText.text
        if (task.isRecurring) {
            task.intervalDay = intervalDays.text.toString().toInt()
            task.intervalType = intervalType.selectedItemPosition
            // A recurring task keeps only its start date, and any other dates collected before are
            // dropped.
            task.dates = arrayListOf(startDateValue)
        }
        // New tasks are pinned when the auto-pin setting is on.
        task.isPinned = settings!!.isAutoPinEnabled

        doAsync(SaveNewTaskJob(this))
    }

    internal fun startMainActivity() {
        val freshIntent = Intent(this, MainActivity :: class.java)
        // CLEAR_TOP brings an existing MainActivity to the top and closes activities above it in
        // the task.
        freshIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // finish and startActivity both take effect after this method returns, so their order here
        // does not change what is shown.
        finish()
        startActivity(freshIntent)
    }

    internal fun updateWidgets() {
        //Update Widgets
        val updateIntent = Intent(this, CategoryAppWidgetProvider :: class.java)
        // An explicit broadcast to the widget provider with the standard update action.
        updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        sendBroadcast(updateIntent)
    }

    fun areLocationPermissionsGranted(context: Context, requestCode: Int): Boolean {
        // Both coarse and fine location must be granted for any request code.
        var permissionGranted = ContextCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context,
                ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

        // Request code 5 stands for geofencing and also needs background location, which exists
        // from Android 10 on. Codes 3 and 4 only need the foreground permissions.
        if (requestCode == LOCATION_REQUEST_PICKER_SETUP_GEOFENCES && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // if the request was for background location (geofences)
            permissionGranted = permissionGranted && ContextCompat.checkSelfPermission(context,
                    ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        }

        return permissionGranted
    }

    fun requestLocationPermissions(requestCode: Int) {
        // A var because += builds a new, longer array rather than changing this one.
        var permissions = arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)

        if (requestCode == LOCATION_REQUEST_PICKER_SETUP_GEOFENCES && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // if the request was for background location (geofences)
            permissions += ACCESS_BACKGROUND_LOCATION
        }

        // The result comes back in onRequestPermissionsResult with the same request code.
        ActivityCompat.requestPermissions(this, permissions, requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        // Empty results, as when the request is cancelled, count as denied. The emptiness test
        // also has to come first because reduce throws on an empty list.
        if(grantResults.isNotEmpty() && grantResults.map { it == PackageManager.PERMISSION_GRANTED }.reduce { acc, b ->
                    acc && b }) {  // if permissions are all granted.
            onLocationPermissionsGranted(requestCode)

        } else {
            onLocationPermissionsDenied(requestCode)
        }
    }

    fun onLocationPermissionsGranted(requestCode: Int) {
        // Request codes not listed here are ignored.
        when (requestCode) {
            LOCATION_REQUEST_PICKER_SETUP_MAP -> { // map setup
                locationPickerDialog?.setupMap()
            }
            LOCATION_REQUEST_PICKER_CURRENT_LOCATION_ZOOM -> { // zoom to current location
                locationPickerDialog?.zoomToCurrentLocation()
            }
            // Relies on setupLocationsGeofences having stored cachedLocations before it asked for
            // permission; the !! throws if the list is null.
            LOCATION_REQUEST_PICKER_SETUP_GEOFENCES -> {
                // Setup geofences as soon as permission to track location in background is granted.
                setupLocationsGeofences(cachedLocations!!)
            }
        }
    }

    fun setupLocationsGeofences(locations: List<Location>) {
        // The builder is created once and kept in geofenceBuilder for later calls.
        if (geofenceBuilder == null) {
            geofenceBuilder = GeofenceBuilder(this)
        }

        // Without permission, the list is cached and the request is sent. When it is granted,
        // onLocationPermissionsGranted calls this method again with the cached list, and that call
        // passes this check.
        if (!areLocationPermissionsGranted(this, LOCATION_REQUEST_PICKER_SETUP_GEOFENCES)) {
            requestLocationPermissions(LOCATION_REQUEST_PICKER_SETUP_GEOFENCES)
            cachedLocations = locations
        } else {
            cachedLocations = null

            // Locations without coordinates get no geofence.
            geofenceBuilder!!.requestGeofences(this, locations.filter {
                it.latlng != null
            })
            // The activity leaves for MainActivity only after geofences were requested.
            startMainActivity()
        }
    }

    /**
     * A denied or cancelled request leaves the activity open, and cachedLocations still holds the
     * pending list.
     */
    fun onLocationPermissionsDenied(requestCode: Int) {}
}
