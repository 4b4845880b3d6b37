/*
 * A one-line task entry dialog where typing '#', '@' or '*' opens an inline picker for a category,
 * a location or a date. onTextChanged keeps one InputMode per marker in inputModes and shifts,
 * removes, finalizes or forwards each edit to the mode it touches. A tap on a picker replaces the
 * span of the mode under the cursor, and that replacement flows back through onTextChanged.
 * Category and location lists are queried with doAsync and applied on the UI thread, and the last
 * terms are kept for reruns. An unknown location name can be placed on a map, and onDone hands the
 * whole text to the presenter's addDataFromSwiftCharSequence.
 */
package com.zaldarel.swifttask.view.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Criteria
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.github.badoualy.datepicker.DatePickerTimeline
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zaldarel.swifttask.MainActivity
import com.zaldarel.swifttask.R
import com.zaldarel.swifttask.TasksPresenter
import com.zaldarel.swifttask.model.database.AppDatabase
import com.zaldarel.swifttask.model.database.Category
import com.zaldarel.swifttask.model.database.Location
import com.zaldarel.swifttask.model.viewmodel.CategoryInputMode
import com.zaldarel.swifttask.model.viewmodel.DateInputMode
import com.zaldarel.swifttask.model.viewmodel.InputMode
import com.zaldarel.swifttask.model.viewmodel.LocationInputMode
import com.zaldarel.swifttask.util.CharSequenceHelper
import com.zaldarel.swifttask.util.DateHelper
import com.zaldarel.swifttask.view.adapter.CategoryAdapter
import com.zaldarel.swifttask.view.adapter.LocationAdapter

import java.util.Calendar
import java.util.Random
import java.util.regex.Pattern

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * The dialog implements the text watcher, the grid click and long-click handlers, the date
 * callback and the map callback itself, so every picker reports back into this one instance and
 * shares inputModes.
 */
class NewTaskDialog(context: Context, val presenter: TasksPresenter, style: Int) :

        Dialog(context, style), TextWatcher,
        AdapterView.OnItemClickListener, DatePickerTimeline.OnDateSelectedListener,
        AdapterView.OnItemLongClickListener, OnMapReadyCallback {

    companion object {
        val INPUT_MODE_NONE = 0
        val INPUT_MODE_CATEGORY = 1
        val INPUT_MODE_LOCATION = 2
        val INPUT_MODE_TIME = 3

        /**
         * Result codes of InputMode.contains, compared in onTextChanged and getCurrentMode. BEFORE
         * makes a mode shift, the OVERLAPS_START codes remove it, CONTAINS and OVERLAPS_END send
         * the edit into it, and AFTER leaves it alone.
         */
        val BEFORE = -2
        val OVERLAPS_START = -1
        val CONTAINS = 0
        val OVERLAPS_END = 1
        val AFTER = 2
        val OVERLAPS_START_AND_END = 3
    }

    /**
     * Matches any one of '@', '#', '*' or a whitespace character. Inserting any of these inside a
     * mode's span finalizes that mode instead of extending it.
     */
    private val escapeCharPattern = Pattern.compile("([@#*\\s])")
    /**
     * The last terms given to updateCategoryList and updateLocationList, so the lists can be
     * queried again without the caller knowing the term, as rerunLastCategoryListQuery and
     * onRemoveLocation do.
     */
    private var prevCategoryTermQuery = ""
    private var prevLocationTermQuery = ""

    /**
     * Camera zoom used by zoomToCurrentLocation.
     */
    val ZOOM = 14f
    /**
     * Set by onMapReady. setupMap and zoomToCurrentLocation dereference it with !!, so they may
     * only run once a non-null map has arrived.
     */
    var googleMap: GoogleMap? = null
    /**
     * The location name typed after '@' that the map picker will save. It is the marker title and
     * is passed to the presenter, with an empty string when it is null.
     */
    var locationName: String? = null

    internal val database = AppDatabase.getInstance()

    val TAG = "NewTaskDialog"

    /**
     * Active marker spans, each tied to one marker occurrence in the text. Their start and end
     * positions are kept in step with the text only by onTextChanged.
     */
    private val inputModes = ArrayList<InputMode>()

    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_new_task)

        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // This second call replaces the flags from the line above and adds ADJUST_RESIZE, so the
        // window resizes while the keyboard is open.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // A click on the root layout itself dismisses the dialog.
        findViewById<ConstraintLayout>(R.id.dialogNewLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })

        // random receives 0 until size, whose endInclusive is size - 1. With 5 hints this is
        // nextInt(5), giving an index from 0 to 4. The array must not be empty.
        val hint = context.resources.getStringArray(R.array.hints).run {
            get(random(0 until size))
        }
        findViewById<EditText>(R.id.createTaskEditText).hint = hint
        // Registering the dialog as watcher is what drives all InputMode tracking and picker
        // display.
        findViewById<EditText>(R.id.createTaskEditText).addTextChangedListener(this)
        findViewById<EditText>(R.id.createTaskEditText).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Both an Enter key event and the IME Done action submit the task, unless the text
                // is empty. Returning false leaves the default editor handling in place.
                if (findViewById<EditText>(R.id.createTaskEditText).text.isEmpty()) return false
                if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                    onDone(true)
                } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onDone(true)
                }
                return false
            }
        })
        // The button starts disabled on empty text; from then on onTextChanged toggles it on every
        // edit.
        if (findViewById<EditText>(R.id.createTaskEditText).text.isEmpty()) {
            findViewById<FloatingActionButton>(R.id.createTaskButton).isEnabled = false
        }
        findViewById<FloatingActionButton>(R.id.createTaskButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onDone(true)
            }
        })
        // A long press saves the task but keeps the dialog open for the next entry; onDone still
        // clears the text.
        findViewById<FloatingActionButton>(R.id.createTaskButton).setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                onDone(false)
                Toast.makeText(context, context.getString(R.string.saving_successful), Toast.LENGTH_SHORT).show()
                return true
            }

        })
        // Dismisses the dialog and passes the current raw text, markers included, to
        // presenter.onOpenCreateTask.
        findViewById<ImageButton>(R.id.expandButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
                presenter.onOpenCreateTask(findViewById<EditText>(R.id.createTaskEditText).text.toString())
            }
        })
        // These buttons append a marker just as typing would, so onTextChanged opens the matching
        // picker.
        findViewById<ImageButton>(R.id.categoryButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onAddEscapeCharacter('#')
            }
        })
        findViewById<ImageButton>(R.id.dateButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onAddEscapeCharacter('*')
            }
        })
        findViewById<ImageButton>(R.id.locationButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onAddEscapeCharacter('@')
            }
        })


        // The intro panel shows only once, because the flag is cleared as soon as the panel is
        // made visible. hideAllPickers hides it again later.
        if (presenter.settings.isIntroActive) {
            findViewById<View>(R.id.introDialog).visibility = View.VISIBLE
            presenter.settings.isIntroActive = false
        }
    }

    /**
     * The presenter gets the unparsed text with all markers. Clearing the text then fires
     * onTextChanged with count 0, which disables the create button and runs every InputMode
     * against the removal.
     */
    fun onDone(closeDialog: Boolean) {
        presenter.addDataFromSwiftCharSequence(findViewById<EditText>(R.id.createTaskEditText).text.toString())

        findViewById<EditText>(R.id.createTaskEditText).text.clear()
        if (closeDialog)
            dismiss()
    }

    /**
     * Replaces the text with a space followed by text and puts the cursor at position 0. The
     * append fires onTextChanged once for the whole inserted string.
     */
    fun setText(text: String) {
        findViewById<EditText>(R.id.createTaskEditText).text.clear()
        findViewById<EditText>(R.id.createTaskEditText).text.append(" $text")
        findViewById<EditText>(R.id.createTaskEditText).setSelection(0)
    }

    /**
     * Adds a space before the marker unless the text is empty or already ends with a space,
     * because onTextChanged opens a picker only for a marker at position 0 or preceded by a space.
     * For example, "Buy milk" plus '#' becomes "Buy milk #", and the cursor moves to the end.
     */
    private fun onAddEscapeCharacter(escapeChar: Char) {
        val addString = if (findViewById<EditText>(R.id.createTaskEditText).text.isEmpty() || findViewById<EditText>(R.id.createTaskEditText).text.endsWith(" ")) {
            escapeChar.toString()
        } else {
            " $escapeChar"
        }

        findViewById<EditText>(R.id.createTaskEditText).text.append(addString)
        findViewById<EditText>(R.id.createTaskEditText).setSelection(findViewById<EditText>(R.id.createTaskEditText).length())
    }

    /**
     * Hides every picker, the intro panel and both map-related panels. The marker handlers call it
     * before showing their own picker, so only one picker is visible at a time.
     */
    private fun hideAllPickers() {
        findViewById<GridView>(R.id.categoryList).visibility = View.GONE
        findViewById<DatePickerTimeline>(R.id.datePicker).visibility = View.GONE
        findViewById<GridView>(R.id.locationList).visibility = View.GONE
        findViewById<View>(R.id.introDialog).visibility = View.GONE
        findViewById<FrameLayout>(R.id.locationPickerWrapper).visibility = View.GONE
        findViewById<FrameLayout>(R.id.addLocationCoordinates).visibility = View.GONE
    }

    private fun containsEscapeCharacter(text: CharSequence): Boolean {
        val matcher = escapeCharPattern.matcher(text)
        return matcher.find()
    }

    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

    /**
     * TextWatcher contract: the `before` characters starting at `start` were replaced by the
     * `count` characters now at start until start + count in s.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (s == null) return
        // create task button must be disabled when text is empty
        findViewById<FloatingActionButton>(R.id.createTaskButton).isEnabled = s.isNotEmpty()

        // Only the newly inserted characters; they decide whether a mode is finalized or a new
        // marker opens a picker.
        val insertedText = s.subSequence(start, start + count)

        // iterate over all input modes and resolve input
        val iterator = inputModes.listIterator()
        while (iterator.hasNext()) {
            val inputMode = iterator.next()

            // The mode is tested against the replaced range of the old text, start until start +
            // before.
            val overlap = inputMode.contains(start, start + before)
            when (overlap) {
                BEFORE -> { // anything added or removed before -> shift inputMode
                    Log.d(TAG, "BEFORE -> Shifting")
                    // Net length change of the edit. Inserting 3 characters before the span shifts
                    // it by 3, and deleting 2 shifts it by -2.
                    inputMode.shift(count - before)
                }
                OVERLAPS_START, OVERLAPS_START_AND_END -> { // inputMode will change drastically -> remove inputMode
                    Log.d(TAG, "OVERLAPS_START || OVERLAPS_START_AND_END -> Removing")
                    iterator.remove()
                    inputModes.remove(inputMode)
                    hideAllPickers()
                }
                CONTAINS, OVERLAPS_END -> { // anything added or removed inside
                    Log.d(TAG, "CONTAINS || OVERLAPS_END -> Is escape character getting removed?")
                    // Uses the same start, before and count to decide whether this edit deletes
                    // the mode's own marker character.
                    if (inputMode.isRemovingEscapeCharacter(start, before, count)) { // -> remove inputMode
                        Log.d(TAG, "Yes -> Removing")
                        iterator.remove()
                        inputModes.remove(inputMode)
                        hideAllPickers()
                    } else {
                        Log.d(TAG, "No -> but is a space-character added?")
                        // A space or another marker typed inside the span ends the term, so the
                        // mode is finalized and its picker is hidden.
                        if (containsEscapeCharacter(insertedText)) { // some escape character added -> finalize inputMode
                            Log.d(TAG, "Yes -> hide the picker, finalize the InputMode")
                            inputMode.finalize(s, start, before, count)
                            hideAllPickers()
                        } else {
                            Log.d(TAG, "No -> But is the end overlapped?")
                            // Here the edit starts inside the span and runs past its end.
                            if (overlap == OVERLAPS_END)
                                // handle corresponding input for inner part. range to be replaced is updated
                            {
                                Log.d(TAG, "Yes -> InputMode handles inner text")
                                // Only the part inside the span is passed as replaced length. With
                                // a span 5..9 and an edit at 7 with before 4, the mode receives 9
                                // - 7 = 2.
                                inputMode.handleInput(s, start, inputMode.endPos - start, count)
                            } else {
                                Log.d(TAG, "No -> InputMode handles the new text")
                                inputMode.handleInput(s, start, before, count)// -> handle corresponding input
                            }
                        }
                    }
                }
                AFTER -> { // anything added or removed outside -> fine
                    Log.d(TAG, "AFTER -> No action")
                }
                else -> {
                    Log.e(TAG, "That should not happen! overlap=$overlap")
                }
            }
        }

        // A new category mode opens only if '#' was inserted and the last inserted character is a
        // marker at position 0 (start 0, count 1) or a '#' right after a space. Typing '#' after
        // "Call " gives start 5, count 1, and s[4..6) is " #". Picker replacements end in a space,
        // so they never open a new mode here.
        if (insertedText.contains("#") &&
                (start == 0 && count == 1 || s.subSequence(start + count - 2, start + count).toString() == " #")) {
            // clear other lists
            hideAllPickers()

            // display choose category list
            findViewById<GridView>(R.id.categoryList).visibility = View.VISIBLE

            // create InputMode
            val startPos = start + count - 1
            // If at least two characters follow the insertion, the span runs from the marker for
            // the length CharSequenceHelper.countUntilNext returns, looking for the next space.
            // Otherwise the span is the marker alone: in "a #" the insertion ends at 3, which is
            // not below 3 - 1, so endPos is 3.
            val endPos = if (start + count < s.length - 1)
                startPos + CharSequenceHelper.countUntilNext(s, start + count - 1, ' ')
            else
                startPos + 1
            inputModes.add(CategoryInputMode(this, startPos, endPos))

            // update the categories in the adapter
            val differencingText = s.subSequence(startPos + 1, endPos) // isn't the escape character
            // The term after the marker. When the span is only the marker it is empty, and the
            // full category list is loaded.
            updateCategoryList(differencingText.toString())
        }
        // Same opening rule as for '#', applied to a location marker, with the location list as
        // picker.
        if (insertedText.contains("@") &&
                (start == 0 && count == 1 || s.subSequence(start + count - 2, start + count).toString() == " @")) {
            // clear other lists
            hideAllPickers()

            // display choose location list
            findViewById<GridView>(R.id.locationList).visibility = View.VISIBLE

            // create InputMode
            val startPos = start + count - 1
            val endPos = if (start + count < s.length - 1)
                startPos + CharSequenceHelper.countUntilNext(s, start + count - 1, ' ')
            else
                startPos + 1

            inputModes.add(LocationInputMode(this, startPos, endPos))

            // update the locations in the adapter
            val differencingText = s.subSequence(startPos + 1, endPos) // isn't the escape character
            updateLocationList(differencingText.toString())
        }
        // Same opening rule for a date marker, with the date timeline as picker.
        if (insertedText.contains("*") &&
                (start == 0 && count == 1 || s.subSequence(start + count - 2, start + count).toString() == " *")) {
            // clear other lists
            hideAllPickers()

            // display choose date list
            findViewById<DatePickerTimeline>(R.id.datePicker).visibility = View.VISIBLE

            // create InputMode
            val startPos = start + count - 1
            val endPos = if (start + count < s.length - 1)
                startPos + CharSequenceHelper.countUntilNext(s, start + count - 1, ' ')
            else
                startPos + 1
            inputModes.add(DateInputMode(this, startPos, endPos))

            // configure DatePicker and Callback
            findViewById<DatePickerTimeline>(R.id.datePicker).setOnDateSelectedListener(null)
            val date = DateHelper.today()
            findViewById<DatePickerTimeline>(R.id.datePicker).setSelectedDate(date[Calendar.YEAR], date[Calendar.MONTH], date[Calendar.DAY_OF_MONTH])
            findViewById<DatePickerTimeline>(R.id.datePicker).setFirstVisibleDate(date[Calendar.YEAR], date[Calendar.MONTH], date[Calendar.DAY_OF_MONTH])
            findViewById<DatePickerTimeline>(R.id.datePicker).setOnDateSelectedListener(this)
        }
    }

    /**
     * The term is stored before the query runs. An empty term loads all categories; otherwise
     * findByName receives term + "%", a prefix pattern, so "wo" matches names starting with "wo".
     * Results are applied on the UI thread.
     */
    fun updateCategoryList(term: String) {
        prevCategoryTermQuery = term
        doAsync {
            // fetch data from database
            val filteredCategories: List<Category>
            if (term.isEmpty())
                filteredCategories = AppDatabase.getInstance().categoryDao().getAll()
            else
                filteredCategories = AppDatabase.getInstance().categoryDao().findByName("$term%")

            // update Adapter in main thread
            uiThread {
                onCategoryListRefreshed(filteredCategories)
            }
        }
    }

    /**
     * Queries the categories again with the last term, for example after a category was removed
     * elsewhere.
     */
    fun rerunLastCategoryListQuery() {
        updateCategoryList(prevCategoryTermQuery)
    }

    /**
     * The adapter is rebuilt on every refresh from two parallel lists, colors and names in the
     * same order, and the grid is scrolled to the last item.
     */
    fun onCategoryListRefreshed(categories: List<Category>) {
        val adapter = CategoryAdapter(context, categories.map { it.color }, categories.map { it.name })
        findViewById<GridView>(R.id.categoryList).adapter = adapter
        findViewById<GridView>(R.id.categoryList).onItemClickListener = this
        findViewById<GridView>(R.id.categoryList).onItemLongClickListener = this
        findViewById<GridView>(R.id.categoryList).setSelection(adapter.count - 1)
    }

    /**
     * Works like updateCategoryList, and also decides on the UI thread whether to offer adding a
     * new location.
     */
    fun updateLocationList(term: String) {
        prevLocationTermQuery = term
        doAsync {
            // fetch data from database
            val filteredLocations: List<Location>
            if (term.isEmpty())
                filteredLocations = AppDatabase.getInstance().locationDao().getAll()
            else
                filteredLocations = AppDatabase.getInstance().locationDao().findByName("$term%")

            // update Adapter in main thread
            uiThread {
                // A non-empty term without an exact name match offers coordinates for that name.
                // With "Gy" typed and "Gym" stored, the prefix query finds "Gym" but no exact
                // "Gy", so the button appears.
                onLocationListRefreshed(filteredLocations)
                // check if term is found in list, if not use this as the new location name
                if (term.isNotEmpty() && filteredLocations.none { location -> location.name == term }) {
                    // show location picker tool
                    showAddCoordinateButton(term)
                } else {
                    findViewById<FrameLayout>(R.id.addLocationCoordinates).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.locationPickerWrapper).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Builds the adapter from coordinates and names in the same order.
     */
    fun onLocationListRefreshed(locations: List<Location>) {
        val adapter = LocationAdapter(context, locations.map { it.latlng }, locations.map { it.name })
        findViewById<GridView>(R.id.locationList).adapter = adapter
        findViewById<GridView>(R.id.locationList).onItemClickListener = this
        findViewById<GridView>(R.id.locationList).onItemLongClickListener = this
    }

    fun showAddCoordinateButton(term: String) {
        // display button to add a coordinate
        findViewById<FrameLayout>(R.id.addLocationCoordinates).visibility = View.VISIBLE
        // The button label is the add_coordinates format string filled with the term.
        findViewById<Button>(R.id.addLocationCoordinatesButton).text = String.format(context.resources.getString(R.string.add_coordinates), term)
        // Pressing the button swaps the location list for the map picker and sets up the map for
        // the term.
        findViewById<Button>(R.id.addLocationCoordinatesButton).setOnClickListener(object : View.OnClickListener  {
            override fun onClick(v: View?) {
                findViewById<FrameLayout>(R.id.addLocationCoordinates).visibility = View.GONE
                findViewById<GridView>(R.id.locationList).visibility = View.GONE
                findViewById<FrameLayout>(R.id.locationPickerWrapper).visibility = View.VISIBLE
                setupLocationPicker(term)
            }
        })
    }

    /**
     * Stores the term as locationName so map clicks can use it, and shows the HTML instruction
     * text with the term, using the flags API on Android N and later. The map fragment is looked
     * up in MainActivity's fragment manager, and getMapAsync later calls onMapReady.
     */
    private fun setupLocationPicker(term: String) {
        locationName = term
        findViewById<TextView>(R.id.locationPickerInfo).text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(context.getString(R.string.click_on_the_map, term), Html.FROM_HTML_MODE_LEGACY)
        else
            Html.fromHtml(context.getString(R.string.click_on_the_map, term))
        val mapFragment = MainActivity.mThis?.supportFragmentManager?.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    /**
     * setupMap runs only when the callback delivers a non-null map.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        this.googleMap = googleMap
        if (this.googleMap != null)
            setupMap()
    }

    /**
     * Applies the dark map style when the dark theme is on and removes earlier markers. Each map
     * click clears the map again, so at most one marker shows, and sends the name and point to
     * presenter.onAddLocationFromPicker.
     */
    fun setupMap() {
        if (presenter.settings.isDarkTheme)
            googleMap!!.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style))

        googleMap!!.clear()
        googleMap!!.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
            override fun onMapClick(point: LatLng) {
                googleMap!!.clear()
                googleMap!!.addMarker(MarkerOptions().position(point).title(locationName))
                presenter.onAddLocationFromPicker(locationName ?: "", point)
            }
        })
        zoomToCurrentLocation()
    }

    /**
     * Without location permission it asks the presenter to request it and returns without enabling
     * the my-location layer. With permission, the camera moves to the last known location of the
     * best enabled provider; if there is none, the camera stays where it is.
     */
    fun zoomToCurrentLocation() {
        if (!presenter.areLocationPermissionsGranted(context, TasksPresenter.LOCATION_REQUEST_CURRENT_LOCATION_ZOOM)) {
            presenter.requestLocationPermissions(TasksPresenter.LOCATION_REQUEST_CURRENT_LOCATION_ZOOM)
            return
        }
        googleMap!!.isMyLocationEnabled = true

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = locationManager.getBestProvider(Criteria(), true)
        val location = locationManager.getLastKnownLocation(provider ?: "")
        if (location != null) {
            val camPos = CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), ZOOM)
            googleMap?.animateCamera(camPos)
        }
    }

    /**
     * Shows an error alert in the dialog style that matches the current theme.
     */
    fun onLocationAlreadyExists() {
        val style =  if (presenter.settings.isDarkTheme) R.style.AlertDialog_Dark else R.style.AlertDialog
        AlertDialog.Builder(context, style).setMessage(context.getString(R.string.error_location_already_exists)).
                setNeutralButton(R.string.okay, null).
                show()
    }

    /**
     * Hides the map picker 100 ms later. Handler() binds to the calling thread's Looper, so this
     * must be called from a thread that has one, such as the main thread.
     */
    fun onLocationAdded() {
        Handler().postDelayed(object : Runnable {
            override fun run() {
                findViewById<FrameLayout>(R.id.locationPickerWrapper).visibility = View.GONE
            }
        }, 100)
    }

    /**
     * Looks up the name on a background thread, deletes the first match and then deletes that
     * location's task links by its id. Back on the UI thread it reruns the last location query and
     * refreshes tasks.
     */
    fun onRemoveLocation(name: String) {
        doAsync {
            // Remove from database
            val locations = database.locationDao().findByName(name)
            if (!locations.isEmpty()) {
                val location = locations[0]
                database.locationDao().delete(location)
                database.taskLocationDao().deleteByLocationId(location.id!!)
            }

            uiThread {
                updateLocationList(prevLocationTermQuery)
                presenter.refreshTasks()
            }
        }
    }

    /**
     * A tap replaces the span of the mode under the cursor with the marker, the chosen name and a
     * space. If no mode contains the cursor, nothing happens. The replacement passes through
     * onTextChanged like typed text, and the trailing space matches escapeCharPattern.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        if (parent == findViewById<GridView>(R.id.categoryList)) {
            val adapter = findViewById<GridView>(R.id.categoryList).adapter as CategoryAdapter
            val value = "#${adapter.get(pos)} "

            // replace inputMode-range with selected item
            val inputMode = getCurrentMode()
            inputMode?.let {
                findViewById<EditText>(R.id.createTaskEditText).text.replace(it.startPos, it.endPos, value)
            }
        } else if (parent == findViewById<GridView>(R.id.locationList)) { // still location list
            val adapter = findViewById<GridView>(R.id.locationList).adapter as LocationAdapter
            val value = "@${adapter.get(pos)} "

            // replace inputMode-range with selected item
            val inputMode = getCurrentMode()
            inputMode?.let {
                findViewById<EditText>(R.id.createTaskEditText).text.replace(it.startPos, it.endPos, value)
            }
        }
    }

    /**
     * Long press asks for confirmation before removing. A category is removed by the presenter,
     * while a location is removed here by onRemoveLocation. Returning true consumes the press.
     */
    override fun onItemLongClick(parent: AdapterView<*>?, view: View?, pos: Int, id: Long): Boolean {
        val style =  if (presenter.settings.isDarkTheme) R.style.AlertDialog_Dark else R.style.AlertDialog
        if (parent == findViewById<GridView>(R.id.categoryList)) {
            val adapter = findViewById<GridView>(R.id.categoryList).adapter as CategoryAdapter
            val removeCategory = adapter.get(pos)
            AlertDialog.Builder(context, style).setMessage(String.format(context.getString(R.string.remove_category), removeCategory)).
                    setPositiveButton(R.string.yes, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            presenter.onRemoveCategory(removeCategory)
                        }

                    }).
                    setNegativeButton(R.string.no, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                        }

                    }).
                    show()
        } else if (parent == findViewById<GridView>(R.id.locationList)) {
            val adapter = findViewById<GridView>(R.id.locationList).adapter as LocationAdapter
            val removeLocation = adapter.get(pos)
            AlertDialog.Builder(context, style).setMessage(String.format(context.getString(R.string.remove_location), removeLocation)).
                    setPositiveButton(R.string.yes, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            onRemoveLocation(removeLocation)
                        }

                    }).
                    setNegativeButton(R.string.no, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                        }

                    }).
                    show()
        }
        return true
    }

    /**
     * currentYear is read before set, so it is this year. Today and tomorrow get their word
     * labels. Other dates in this year get a day and month, and later years add the year; the
     * American-date setting swaps day and month. The month is 0-based, the same Calendar value
     * passed to setSelectedDate.
     */
    override fun onDateSelected(year: Int, month: Int, day: Int, index: Int) {
        val currentDate = DateHelper.today()
        val currentYear = currentDate[Calendar.YEAR]
        currentDate.set(year, month, day)

        val replacement = when {
            DateHelper.isToday(currentDate.time) -> // set date to today
                context.getString(R.string.today)
            DateHelper.isTomorrow(currentDate.time) -> // set date to next day
                context.getString(R.string.tomorrow)
            currentYear == currentDate[Calendar.YEAR] -> // set date to the specified day+month
                if (presenter.settings.isUseAmericanDate)
                    DateHelper.asMonthDay(currentDate)
                else
                    DateHelper.asDayMonth(currentDate)
            else -> // set date to specific day+month+year
                if (presenter.settings.isUseAmericanDate)
                    DateHelper.asMonthDayYear(currentDate)
                else
                    DateHelper.asDayMonthYear(currentDate)
        }

        val value = "*${replacement} "

        // replace inputMode-range with selected item
        val inputMode = getCurrentMode()
        inputMode?.let {
            findViewById<EditText>(R.id.createTaskEditText).text.replace(it.startPos, it.endPos, value)
        }
    }

    /**
     * Returns the first mode for which the cursor position, as an empty range, yields CONTAINS, or
     * null when there is none.
     */
    private fun getCurrentMode(): InputMode? {
        val pos = findViewById<EditText>(R.id.createTaskEditText).selectionStart
        inputModes.forEach {
            if (it.contains(pos, pos) == CONTAINS)
                return it
        }
        return null
    }

    /**
     * Uniform over the inclusive range: for 0 until 5, endInclusive is 4, so this is nextInt(5) +
     * 0, giving 0 to 4.
     */
    fun random(range: ClosedRange<Int>) = Random().nextInt(range.endInclusive + 1 - range.start) + range.start
}
