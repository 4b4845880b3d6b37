/*
 * Runs the main task screen. Built with the MainActivity, it opens the database, settings and
 * dialogs, attaches the to-do/done pager, and starts the first refresh. User actions from dialogs,
 * list clicks and intents arrive as on* methods. Most of them do only quick UI work, such as
 * toasts or notifications, on the calling thread and hand the database work to an action object
 * run through doAsync on a background thread. Refreshed lists come back through updateTodoFragment
 * and updateDoneFragment, which pick a list adapter by currSorting, while cachedLocations holds
 * geofence locations between a permission request and its result.
 */
package com.zaldarel.swifttask

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomappbar.BottomAppBar
import com.zaldarel.swifttask.model.Category
import com.zaldarel.swifttask.model.Location
import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.model.TaskListFactory
import com.zaldarel.swifttask.model.builder.AlarmBuilder
import com.zaldarel.swifttask.model.builder.DataBuilder
import com.zaldarel.swifttask.model.builder.GeofenceBuilder
import com.zaldarel.swifttask.model.builder.NotificationBuilder
import com.zaldarel.swifttask.model.database.AppDatabase
import com.zaldarel.swifttask.model.database.TaskCategory
import com.zaldarel.swifttask.model.database.TaskDate
import com.zaldarel.swifttask.model.settings.Settings
import com.zaldarel.swifttask.util.CatchwordIconizer
import com.zaldarel.swifttask.util.DateHelper
import com.zaldarel.swifttask.view.adapter.CategoryTaskRecyclerViewAdapter
import com.zaldarel.swifttask.view.adapter.DateTaskRecyclerViewAdapter
import com.zaldarel.swifttask.view.adapter.SimpleTaskRecyclerViewAdapter
import com.zaldarel.swifttask.view.adapter.TodoDonePageAdapter
import com.zaldarel.swifttask.view.dialog.CategoryDetailsDialog
import com.zaldarel.swifttask.view.dialog.NewTaskDialog
import com.zaldarel.swifttask.view.dialog.SettingsDialog
import com.zaldarel.swifttask.view.dialog.TaskDetailsDialog
import com.zaldarel.swifttask.view.fragment.MainActivityFragment
import com.zaldarel.swifttask.widget.CategoryAppWidgetProvider

import java.util.Date
import java.util.Random

import org.jetbrains.anko.doAsync

class TasksPresenter(context: Context) {

    var context: Context
    var newTaskDialog: NewTaskDialog
    var settingsDialog: SettingsDialog
    var taskDetailsDialog: TaskDetailsDialog
    var categoryDetailsDialog: CategoryDetailsDialog
    private val viewPager: ViewPager
    private var todoDonePageAdapter: TodoDonePageAdapter

    /**
     * Index of the active sort mode. It holds one of the SORT_BY_* constants and is kept in the
     * range 0 until SORTING_METHODS_AMOUNT. It starts at 0, which is SORT_BY_CATEGORY.
     */
    var currSorting = 0
    /**
     * Non-null only while a snackbar hide is pending. showSnackbar uses it to cancel the previous
     * timer, and the hide runnable sets it back to null.
     */
    var snackbarHandler: Handler? = null
    /**
     * Set to true before a refresh that should animate.
     */
    var animateTaskList = true
    val database: AppDatabase
    val taskListFactory: TaskListFactory
    val dataBuilder: DataBuilder
    val settings: Settings
    /**
     * This array and nothingToDoTexts are parallel, index for index, and are passed together to
     * showNothingToDoFragment. An entry added to one needs a matching entry at the same position
     * in the other.
     */
    val nothingToDoDrawables = arrayOf(R.drawable.nothing_to_do_beer, R.drawable.nothing_to_do_sport, R.drawable.nothing_to_do_tea, R.drawable.nothing_to_do_gamepad)
    val nothingToDoTexts = arrayOf(R.string.nothing_to_do_beer, R.string.nothing_to_do_sport, R.string.nothing_to_do_tea, R.string.nothing_to_do_gamepad)
    /**
     * Hex colour strings built from the materialColors resource in init, in the same order as that
     * resource array.
     */
    val colorCodes: Array<String>

    var geofenceBuilder: GeofenceBuilder? = null
    /**
     * Locations waiting for a location permission grant. onLocationPermissionsGranted reads this
     * with !!, so it must be set before that callback arrives for the geofence request code.
     */
    var cachedLocations: List<Location>? = null

    init {

        this.context = context
        this.database = AppDatabase.createAndGetInstance(context)
        this.taskListFactory = TaskListFactory()
        this.settings = Settings(context)
        val materialColors = context.resources.getIntArray(R.array.materialColors)
        // Masking with 0xFFFFFF drops the alpha byte before formatting. For example, the Int
        // 0xFF2196F3 becomes 0x2196F3 and is formatted as "#2196F3", with zero padding to six
        // digits.
        this.colorCodes = Array(materialColors.size) { i -> String.format("#%06X", 0xFFFFFF and materialColors[i]) }
        this.dataBuilder = DataBuilder.createAndGetInstance(database, CatchwordIconizer.getSafeInstance(context), colorCodes)

        // The quick-add dialog takes its fullscreen style from the theme setting read at
        // construction time. A theme change made later does not affect this dialog instance.
        if (settings.isDarkTheme) {
            this.newTaskDialog = NewTaskDialog(context, this, R.style.fullscreen_dialog_Dark)
        } else {
            this.newTaskDialog = NewTaskDialog(context, this, R.style.fullscreen_dialog)
        }

        this.settingsDialog = SettingsDialog()
        this.taskDetailsDialog = TaskDetailsDialog(context, this)
        this.categoryDetailsDialog = CategoryDetailsDialog(context, this)

        // The constructor requires a MainActivity context, or this cast throws. The cast also
        // smart-casts the parameter, which lets the next line read supportFragmentManager.
        this.viewPager = (context as MainActivity).findViewById<ViewPager>(R.id.viewPager)
        this.todoDonePageAdapter = TodoDonePageAdapter(context.supportFragmentManager)
        this.viewPager.adapter = todoDonePageAdapter

        // In intro mode refreshTasks touches the fragments directly on the calling thread, so it
        // is posted to this thread's Handler rather than run in doAsync. Otherwise
        // CleanupAndRefreshAction cleans the database off the main thread, then refreshes.
        if (settings.isIntroActive) {
            Handler().postDelayed({  refreshTasks() }, 50)
        } else {
            updateWidgets()
            doAsync(CleanupAndRefreshAction(this))
        }

        // Both of these run on every construction while the setting is on, so the steady
        // notification is published again and the daily alarm is scheduled again each time.
        if (settings.isSteadyNotificationEnabled) {
            NotificationBuilder.buildAndPublishSteadyNotification(context)
        }

        if (settings.isReminderNotificationEnabled) {
            AlarmBuilder.scheduleDailyTaskReminderAlarm(context)
        }

        if (!settings.isFabCentered) {
            // Only the end position is set here. When the setting is centered, the bar keeps
            // whatever alignment its layout gives it.
            val bar = (context as Activity).findViewById<BottomAppBar>(R.id.bar)
            bar.fabAlignmentMode = BottomAppBar.FAB_ALIGNMENT_MODE_END
        }

        if (settings.isFirstStart) {
            // Preset insertion runs on a background thread while the intro activity starts.
            // Nothing here waits for the insertion to finish.
            doAsync { dataBuilder.insertAllPresets(context) }
            openIntro()
        }

        settings.addNewFeatureTask
    }

    /**
     * Either opens the full create activity or shows the quick-add dialog, depending on the
     * open-advanced-directly setting.
     */
    fun onNewTaskClicked() {
        if (settings.isOpenAdvancedDirectlyEnabled) {
            onOpenCreateTask(null)
        } else {
            newTaskDialog.show()
        }
    }

    /**
     * Same as the no-argument version, but passes the preset text on. In dialog mode the text is
     * set after show().
     */
    fun onNewTaskClicked(presetInput: String) {
        if (settings.isOpenAdvancedDirectlyEnabled) {
            onOpenCreateTask(presetInput)
        } else {
            newTaskDialog.show()
            newTaskDialog.setText(presetInput)
        }
    }

    /**
     * Unlike onNewTaskClicked, the activity path here adds FLAG_ACTIVITY_CLEAR_TOP and finishes
     * MainActivity. After this call the presenter's context is a finishing activity.
     */
    fun openNewTaskDirectly() {
        if (settings.isOpenAdvancedDirectlyEnabled) {
            val myIntent = Intent(context, CreateEditTaskActivity::class.java)
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            context.startActivity(myIntent)
            (context as MainActivity).finish()
        } else {
            newTaskDialog.show()
        }
    }

    fun openNewTaskDirectly(presetInput: String) {
        if (settings.isOpenAdvancedDirectlyEnabled) {
            val myIntent = Intent(context, CreateEditTaskActivity::class.java)
            val dialogBundle = Bundle()
            // Uses the "dialogString" extra key, the same key onOpenCreateTask uses, so
            // CreateEditTaskActivity receives the preset text the same way from both paths.
            dialogBundle.putString("dialogString", presetInput)
            myIntent.putExtras(dialogBundle)
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            context.startActivity(myIntent)
            (context as MainActivity).finish()
        } else {
            newTaskDialog.show()
            newTaskDialog.setText(presetInput)
        }
    }

    fun openIntro() {
        val myIntent = Intent(context, IntroActivity::class.java)
        context.startActivity(myIntent)
    }

    /**
     * Cycles to the next sort mode and wraps around. For example, from 2 (time created) the value
     * becomes 3, and 3 % 3 gives 0 (category). It shows a toast naming the new mode, then requests
     * an animated refresh.
     */
    fun onChangeSorting() {
        currSorting++
        currSorting %= SORTING_METHODS_AMOUNT
        when (currSorting) {
            SORT_BY_CATEGORY -> {
                Toast.makeText(context, context.getString(R.string.sorting_by_category), Toast.LENGTH_SHORT).show()
            }
            SORT_BY_NOTIFICATION_DATE -> {
                Toast.makeText(context, context.getString(R.string.sorting_by_date), Toast.LENGTH_SHORT).show()
            }
            SORT_BY_TIME_CREATED -> {
                Toast.makeText(context, context.getString(R.string.sorting_by_simple), Toast.LENGTH_SHORT).show()
            }
        }
        animateTaskList = true
        refreshTasks()
    }

    /**
     * Parsing the text and storing the task both happen inside the action class on a background
     * thread.
     */
    fun addDataFromSwiftCharSequence(text: CharSequence) {
        doAsync(AddSwiftDataAction(this, text))
    }

    fun addDataFromAssistantCharSequence(text: CharSequence) {
        doAsync(AddAssistantDataAction(this, text))
    }

    /**
     * Runs on the UI thread with the id of the stored task. An id of zero is reported as a storage
     * failure. BuildTaskAction loads the task only on success.
     */
    fun onAddingDataFinished(id: Int) {
        if (id == 0) {
            Toast.makeText(context, context.getString(R.string.task_storage_failed), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, context.getString(R.string.task_storage_succeed), Toast.LENGTH_SHORT).show()
            animateTaskList = true
            doAsync(BuildTaskAction(this, id))
        }
    }

    /**
     * The GeofenceBuilder is created on first use and reused afterwards. If permissions are
     * granted, the cache is cleared and only locations with a latlng are requested. Otherwise an
     * explanation dialog is shown and the full list is cached so onLocationPermissionsGranted can
     * retry.
     */
    fun setupLocationsGeofences(locations: List<Location>) {
        if (geofenceBuilder == null) {
            geofenceBuilder = GeofenceBuilder(context)
        }
        if (areLocationPermissionsGranted(context, LOCATION_REQUEST_SETUP_GEOFENCES)) {
            cachedLocations = null
            geofenceBuilder!!.requestGeofences(context, locations.filter { location -> location.latlng != null })
        } else {
            showBackgroundLocationRequestInformationAndRequest()
            // The explanation dialog does not block, so the cache is filled before the user can
            // press its button and start the permission request.
            cachedLocations = locations
        }
    }

    fun removeGeofences(taskId: Int) {
        doAsync(RemoveGeofencesAsync(this, taskId))
    }

    fun restoreGeofences(taskId: Int) {
        doAsync(RestoreGeofencesAsync(this, taskId))
    }

    /**
     * The reminder notification is cancelled on the calling thread right away, before the
     * background action changes the done state.
     */
    fun onTaskDoneStateChanged(taskId: Int, isDone: Boolean) {
        NotificationBuilder.cancelReminderNotification(context, taskId)
        doAsync(TaskDoneAsync(this, taskId, isDone))
    }

    /**
     * Pinning publishes the task on the pinned notification channel. Unpinning cancels that
     * notification through cancelReminderNotification using the task id. The database change runs
     * in the background in both cases.
     */
    fun onPinTaskStateChanged(task: Task, isPinned: Boolean) {
        if (isPinned) {
            NotificationBuilder.buildAndPublishTaskNotification(context, task, NotificationBuilder.PINNED_CHANNEL_ID)
        } else {
            NotificationBuilder.cancelReminderNotification(context, task.id)
        }
        doAsync(PinTaskStateBackground(this, task, isPinned))
    }

    fun onRemoveTaskCategory(task: Task) {
        doAsync(RemoveTaskCategoryBackground(this, task))
    }

    fun onAddTaskCategory(task: Task, category: Category) {
        // category.id!! throws if the category has no id yet, so only stored categories can be
        // attached to a task.
        val taskCategory = TaskCategory(task.id, category.id!!)
        doAsync(InsertTaskCategoryAction(this, taskCategory))
    }

    fun onSwapTaskCategory(task: Task, toCategory: Category) {
        doAsync(SwapTaskCategoryBackground(this, task, toCategory))
    }

    fun onRemoveTaskDate(task: Task) {
        doAsync(RemoveTaskDateBackground(this, task))
    }

    fun onAddTaskDate(task: Task, date: Date) {
        doAsync(InsertTaskDateAction(this, date, task))
    }

    fun onSwapTaskDates(task: Task, toDate: Date) {
        doAsync(SwapTaskDatesAsync(this, task, toDate))
    }

    fun onChangeTaskCreationDate(task: Task, date: Date) {
        // The date is converted to its database string form on the calling thread, before the
        // background action runs.
        val databaseString = DateHelper.toDatabaseString(date)
        doAsync(ChangeTaskCreationDateAction(this, task, databaseString))
    }

    fun onTaskPinCleared(taskId: Int) {
        doAsync(TaskPinClearedAsync(this, taskId))
    }

    fun onChangeTaskIcon(taskId: Int, iconName: String) {
        doAsync(ChangeTaskIconBackground(this, taskId, iconName))
    }

    fun onChangeCategoryColor(catId: Int, colorCode: String) {
        doAsync(ChangeCategoryColorAction(this, catId, colorCode))
    }

    fun onAddLocationFromPicker(name: String, latLng: LatLng) {
        doAsync(FindLocationAction(this, name, latLng))
    }

    fun onAddLocation(name: String, latLng: LatLng) {
        // Written fully qualified because the imported Location refers to the model class, not
        // this database entity.
        val location = com.zaldarel.swifttask.model.database.Location()
        location.name = name
        // Stored as one "latitude,longitude" string. For example, 52.5 and 13.4 become
        // "52.5,13.4".
        location.latlng = "${latLng.latitude},${latLng.longitude}"
        doAsync(InsertLocationAction(this, location))
    }

    /**
     * A null id does nothing. No notification is cancelled and no removal is queued.
     */
    fun onRemoveTask(taskId: Int?) {
        if (taskId != null) {
            NotificationBuilder.cancelReminderNotification(context, taskId)
            doAsync(RemoveTaskBackground(this, taskId))
        }
    }

    fun onRemoveAllDoneTasks() {
        doAsync(RemoveAllDoneTasksBackground(this))
    }

    fun onRemoveCategory(name: String) {
        doAsync(RemoveCategoryBackground(this, name))
    }

    fun openDetailsDialog(task: Task) {
        // Placeholder items never open the details dialog. The dialog is shown first and is given
        // its task afterwards.
        if (!task.isPlaceholder) {
            taskDetailsDialog.show()
            taskDetailsDialog.task = task
        }
    }

    //This is used to open a dialog when a task is clicked.
    fun onItemClick(item: Task): Boolean {
        // A placeholder opens the category dialog only when sorting by category and its
        // sortedCategory has an id. In any other case the click is consumed without opening
        // anything. The method always returns true.
        if (item.isPlaceholder) {
            val category = item.sortedCategory
            if (currSorting == SORT_BY_CATEGORY && category?.id != null) {
                categoryDetailsDialog.show()
                categoryDetailsDialog.category = category
            }
        } else {
            taskDetailsDialog.show()
            taskDetailsDialog.task = item
        }
        return true
    }

    fun onOpenCreateTask(dialogText: String?) {
        val myIntent = Intent(context, CreateEditTaskActivity::class.java)
        if (dialogText != null) {
            val dialogBundle = Bundle()
            dialogBundle.putString("dialogString", dialogText)
            myIntent.putExtras(dialogBundle)
        }
        context.startActivity(myIntent)
    }

    fun onOpenEditTask(taskId: Int) {
        val myIntent = Intent(context, CreateEditTaskActivity::class.java)
        val dialogBundle = Bundle()
        dialogBundle.putInt("taskId", taskId)
        myIntent.putExtras(dialogBundle)
        context.startActivity(myIntent)
    }

    fun onOpenSettingsDialog(fragmentManager: FragmentManager) {
        // The isAdded check avoids showing the same dialog fragment instance again while it is
        // still attached.
        if (!settingsDialog.isAdded) {
            settingsDialog.show(fragmentManager, settingsDialog.tag)
        }
    }

    /**
     * In intro mode the fragments get fixed intro content on the calling thread, without reading
     * the database. Otherwise the refresh runs in the background.
     */
    fun refreshTasks() {
        if (settings.isIntroActive) {
            todoDonePageAdapter.todoFragment.showIntroArrow()
            todoDonePageAdapter.doneFragment.showNothingDoneFragment()
        } else {
            doAsync(RefreshTasksAsync(this))
        }
    }

    /**
     * An empty list shows the nothing-to-do view with the parallel drawable and text arrays.
     * Otherwise that view is hidden and the list is built or updated.
     */
    fun updateTodoFragment(todoTasks: ArrayList<Task>) {
        if (todoTasks.isEmpty()) {
            todoDonePageAdapter.todoFragment.showNothingToDoFragment(nothingToDoDrawables, nothingToDoTexts)
        } else {
            val todoFragment = todoDonePageAdapter.todoFragment
            todoFragment.hideNothingToDoFragment()
            // The adapter is null if the list view or its adapter does not exist yet.
            // updateTaskList then takes the create path.
            val listAdapter = todoFragment.taskListView?.adapter
            updateTaskList(listAdapter, todoFragment, todoTasks)
        }
    }

    fun updateDoneFragment(doneTasks: ArrayList<Task>) {
        if (doneTasks.isEmpty()) {
            todoDonePageAdapter.doneFragment.showNothingDoneFragment()
        } else {
            val doneFragment = todoDonePageAdapter.doneFragment
            // The done-tab info text is shown only when auto-removal of done tasks is enabled.
            if (settings.isAutoremoveEnabled) {
                doneFragment.showDoneInfoText()
            } else {
                doneFragment.hideDoneInfoText()
            }
            doneFragment.hideNothingToDoFragment()
            val listAdapter = doneFragment.taskListView?.adapter
            updateTaskList(listAdapter, doneFragment, doneTasks)
        }
    }

    private fun updateTaskList(listAdapter: RecyclerView.Adapter<*>?, fm: MainActivityFragment, tasks: ArrayList<Task>) {
        // The fragment gets its presenter reference before any list is created or updated.
        fm.presenter = this
        // Else covers SORT_BY_TIME_CREATED. An adapter of the matching type is updated in place;
        // otherwise a new list is built.
        when (currSorting) {
            SORT_BY_CATEGORY //Category
            -> if (listAdapter is CategoryTaskRecyclerViewAdapter) {
                fm.updateCategoryTaskList(tasks, this)
            } else {
                fm.createCategoryTaskList(tasks, this)
            }
            SORT_BY_NOTIFICATION_DATE //Date
            -> if (listAdapter is DateTaskRecyclerViewAdapter) {
                fm.updateDateTaskList(tasks, this)
            } else {
                fm.createDateTaskList(tasks, this)
            }
            else -> if (listAdapter is SimpleTaskRecyclerViewAdapter) { //Simple
                fm.updateSimpleTaskList(tasks, this)
            } else {
                fm.createSimpleTaskList(tasks, this)
            }

        }
    }

    /**
     * Looks up the task list in the activity. If the list exists, this sets the fall-down layout
     * animation when enabled and clears it with null when disabled. If no view with that id is
     * found, it does nothing.
     */
    private fun setListAnimationEnabled(enabled: Boolean) {
        if ((context as MainActivity).findViewById<RecyclerView>(R.id.taskList) != null) {
            val activity = context as MainActivity
            val taskList = activity.findViewById<RecyclerView>(R.id.taskList)
            taskList.layoutAnimation = if (enabled) AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_fall_down) else null
        }
    }

    /**
     * Shows the floating snackbar. Its button hides the snackbar and marks the task not done. Each
     * call restarts the hide timer, so calls at 0 s and 3 s hide the snackbar at 8 s, because the
     * first handler's pending hide is removed.
     */
    fun showSnackbar(taskId: Int) {
        val snackbarView = (context as MainActivity).findViewById<FrameLayout>(R.id.floatingSnackbar)
        snackbarView.visibility = View.VISIBLE
        val snackbarButton = snackbarView.findViewById<Button>(R.id.floatingSnackbarButton)
        snackbarButton.setOnClickListener {
            snackbarView.visibility = View.GONE
            onTaskDoneStateChanged(taskId, false)
        }
        val hideSnackbarRunnable = Runnable {
            snackbarView.visibility = View.GONE
            // Cleared so the next showSnackbar call has no stale handler to cancel.
            snackbarHandler = null
        }
        if (snackbarHandler != null) {
            snackbarHandler!!.removeCallbacksAndMessages(null)
        }
        snackbarHandler = Handler()
        snackbarHandler!!.postDelayed(hideSnackbarRunnable, SNACKBAR_DURATION)
    }

    fun handleGoogleAssistantAction(intent: Intent) {
        // Handles only the CREATE_NOTE action when it carries EXTRA_TEXT. A null text value is
        // passed on as an empty string.
        if (intent.action == "com.google.android.gms.actions.CREATE_NOTE" && intent.hasExtra(Intent.EXTRA_TEXT)) {
            val taskTitle = intent.getStringExtra(Intent.EXTRA_TEXT)
            addDataFromAssistantCharSequence(taskTitle ?: "")
        }
    }

    fun updateWidgets() {
        // Sends an explicit ACTION_APPWIDGET_UPDATE broadcast to the category widget provider.
        val intent = Intent(context, CategoryAppWidgetProvider::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        context.sendBroadcast(intent)
    }

    /**
     * The requestCode matters only for LOCATION_REQUEST_SETUP_GEOFENCES. Every other code checks
     * just coarse and fine location.
     */
    fun areLocationPermissionsGranted(context: Context, requestCode: Int): Boolean {
        // Coarse and fine location are both required. Geofence setup additionally requires
        // background location, which exists from Android 10.
        var permissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (requestCode == LOCATION_REQUEST_SETUP_GEOFENCES && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissionGranted = permissionGranted && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
        return permissionGranted
    }

    private fun showBackgroundLocationRequestInformationAndRequest() {
        val theme = if(settings.isDarkTheme) R.style.AlertDialog_Dark else R.style.AlertDialog
        val alertDialogBuilder = AlertDialog.Builder(context, theme)
                .setTitle(R.string.background_location_explanation_title)
                .setMessage(R.string.background_location_explanation)
                .setPositiveButton(R.string.change_location_settings) { _, _ -> requestLocationPermissions(LOCATION_REQUEST_SETUP_GEOFENCES) }
                .setNegativeButton(R.string.cancel, null)

        // show() returns the created dialog. Its message view exists only after showing, and
        // setting LinkMovementMethod then makes links in the message clickable.
        val alert = alertDialogBuilder.show()
        val message = alert.findViewById<TextView>(android.R.id.message)
        message?.movementMethod = LinkMovementMethod.getInstance()
    }

    fun requestLocationPermissions(requestCode: Int) {
        // The array is a var because += builds a new array with the background permission added.
        var permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION)

        //Special permission handling needed for background location on Android 10 and newer
        if(requestCode == LOCATION_REQUEST_SETUP_GEOFENCES && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions += Manifest.permission.ACCESS_BACKGROUND_LOCATION
        }

        // Android delivers the result to the activity's permission result callback with the same
        // request code.
        ActivityCompat.requestPermissions(context as MainActivity, permissions, requestCode)
    }

    /**
     * Routes a granted request code to the action that needed the permission. The geofence case
     * retries setupLocationsGeofences with the cached list, and throws if nothing was cached.
     */
    fun onLocationPermissionsGranted(requestCode: Int) {
        when (requestCode) {
            LOCATION_REQUEST_SETUP_MAP -> newTaskDialog.setupMap()
            LOCATION_REQUEST_CURRENT_LOCATION_ZOOM -> newTaskDialog.zoomToCurrentLocation()
            LOCATION_REQUEST_SETUP_GEOFENCES -> setupLocationsGeofences(cachedLocations!!)
        }
    }

    /**
     * A member extension, so it is usable only inside this class. For example, (1..4).random()
     * calls nextInt(4) + 1, which gives a value from 1 to 4 inclusive.
     */
    fun ClosedRange<Int>.random() = Random().nextInt(endInclusive + 1 - start) + start

    fun onLocationPermissionsDenied(requestCode: Int) {
    }

    companion object {

        /**
         * Used as the modulus in onChangeSorting. It must equal the number of SORT_BY_* values,
         * which run from 0 to 2.
         */
        const val SORTING_METHODS_AMOUNT = 3
        const val SORT_BY_CATEGORY = 0
        const val SORT_BY_NOTIFICATION_DATE = 1
        const val SORT_BY_TIME_CREATED = 2

        /**
         * How long the snackbar stays visible, in milliseconds.
         */
        const val SNACKBAR_DURATION = 5000L

        /**
         * Request codes for location permissions. onLocationPermissionsGranted routes the first
         * three, and only SETUP_GEOFENCES also adds background location on Android 10 and newer.
         */
        const val LOCATION_REQUEST_SETUP_MAP = 0
        const val LOCATION_REQUEST_CURRENT_LOCATION_ZOOM = 1
        const val LOCATION_REQUEST_SETUP_GEOFENCES = 2
        const val LOCATION_REQUEST_PICKER_SETUP_MAP = 3
        const val LOCATION_REQUEST_PICKER_CURRENT_LOCATION_ZOOM = 4
        const val LOCATION_REQUEST_PICKER_SETUP_GEOFENCES = 5
    }
}
