/*
 * Checks the widget list, widget configuration and reminders without a main activity. Tasks are
 * stored directly through DataBuilder, off the main thread. The widget's RemoteViewsService
 * factory, the configuration activity and the boot receiver are then run through Robolectric. What
 * they produced is read back from views, shared preferences, the alarm manager and the
 * notification manager. resetSingletons runs after each test, since the database and builder
 * created by store() outlive the test's application.
 */
package com.zaldarel.swifttask

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.zaldarel.swifttask.model.builder.DataBuilder
import com.zaldarel.swifttask.model.builder.NotificationBuilder
import com.zaldarel.swifttask.model.database.AppDatabase
import com.zaldarel.swifttask.receiver.SetTaskAlarmsReceiver
import com.zaldarel.swifttask.receiver.TaskNotificationReceiver
import com.zaldarel.swifttask.util.CatchwordIconizer
import com.zaldarel.swifttask.util.DateHelper
import com.zaldarel.swifttask.widget.CategoryAppWidgetProvider
import com.zaldarel.swifttask.widget.CategoryRemoteViewsService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The widget's list and a dated task's reminder; the task details dialog is in TaskDetailsTest.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetDetailsReminderTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun reset() = resetSingletons()

    /** Stores tasks as quick add does, off the main thread as Room wants. */
    private fun store(vararg texts: String): List<Int> {
        val db = AppDatabase.createAndGetInstance(app)
        // The builder is given a two-colour palette; it and the database are singletons that
        // resetSingletons clears.
        val builder = DataBuilder.createAndGetInstance(db, CatchwordIconizer.getSafeInstance(app), arrayOf("#F44336", "#2196F3"))
        // Returns the new tasks' ids in the order of the texts, which the tests destructure.
        return inBackground { texts.map { builder.buildAndSaveDataFromCharSequence(it) } }
    }

    /**
     * Null when the view has no child with that id.
     */
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)?.text?.toString()

    @Test
    fun widgetListsOpenTasksByCategoryWithHeaders() {
        // The third and fourth ids belong to "Buy bread" and "Old one".
        val (_, _, bread, old) = store("Buy milk #shopping", "Call mom #family", "Buy bread #shopping", "Old one #shopping")
        // Marking "Old one" done means the widget must leave it out.
        inBackground { AppDatabase.getInstance().taskDao().updateTaskDoneStatus(old, true) }

        // As CategoryAppWidgetProvider fills the adapter intent
        val intent = Intent(app, CategoryRemoteViewsService::class.java)
            .putExtra("theme", R.layout.widget).putExtra("transparency", 1f).putExtra("task_size", WidgetConfigurationActivity.NORMAL)
        val service = Robolectric.buildService(CategoryRemoteViewsService::class.java, intent).create().get()
        val factory = service.onGetViewFactory(intent)
        // onCreate loads the rows; settle waits for that load to finish before count is read.
        factory.onCreate()
        settle()

        // Inflates each row's RemoteViews, then reads a header's text or else a task name. Each
        // "#" header maps to the names that follow it, up to the next header. For example,
        // [#shopping, Buy milk, Buy bread, #family, Call mom] gives {#shopping: {Buy milk, Buy
        // bread}, #family: {Call mom}}.
        val groups = {
            val rows = (0 until factory.count).map { factory.getViewAt(it).apply(app, FrameLayout(app)) }
                .map { text(it, R.id.categoryText) ?: text(it, R.id.widgetTaskName)!! }
            rows.withIndex().filter { it.value.startsWith("#") }.associate { (i, header) ->
                header to rows.drop(i + 1).takeWhile { !it.startsWith("#") }.toSet()
            }
        }
        assertEquals(mapOf("#shopping" to setOf("Buy milk", "Buy bread"), "#family" to setOf("Call mom")), groups())

        // A task done and another added keep the count: the reload shows the new list
        inBackground { AppDatabase.getInstance().taskDao().updateTaskDoneStatus(bread, true) }
        store("Pay rent #family")
        // The count is 5 rows before and after the change: 2 headers and 3 tasks. The assertion
        // below therefore checks that the content itself was reloaded.
        factory.onDataSetChanged()
        settle()
        assertEquals(mapOf("#shopping" to setOf("Buy milk"), "#family" to setOf("Call mom", "Pay rent")), groups())
    }

    @Test
    fun configurationStoresThemeTransparencyAndSize() {
        // createWidget registers a widget of this provider and returns its new id.
        val widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(CategoryAppWidgetProvider::class.java, R.layout.widget)
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .setClass(app, WidgetConfigurationActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        val activity = Robolectric.buildActivity(WidgetConfigurationActivity::class.java, intent).setup().get()

        // Light and opaque keep the widget's layout, which Robolectric re-applies in place.
        listOf(R.id.theme_option_0, R.id.transparency_option_2, R.id.font_size_option_2, R.id.doneFab)
            .forEach { activity.findViewById<View>(it).performClick() }
        // Lets the work started by the done button finish before preferences are read.
        settle()

        // Each widget keeps its settings in its own preferences file, named after its id.
        val prefs = app.getSharedPreferences("widget_$widgetId", Context.MODE_PRIVATE)
        assertEquals(R.layout.widget, prefs.getInt("theme", 0))
        assertEquals(WidgetConfigurationActivity.OPAQUE, prefs.getFloat("transparency", -1f))
        assertEquals(WidgetConfigurationActivity.LARGE, prefs.getInt("task_size", -1))
        // A configuration activity returns RESULT_OK with the widget id, as Android expects before
        // it adds the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun aDatedTasksAlarmPostsItsReminder() {
        // Only the first id is needed; the date lies in the future, so an alarm is due.
        val (id) = store("Buy milk #shopping @market *24.12.2030")
        // After boot the alarms of future dates are set
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, SetTaskAlarmsReceiver::class.java))
        settle()

        val alarmManager = app.getSystemService(AlarmManager::class.java)
        // single finds the one alarm whose pending intent carries this task's id.
        val alarm = shadowOf(alarmManager).scheduledAlarms.single {
            shadowOf(it.operation).savedIntent.getIntExtra("taskId", -1) == id
        }
        // "*24.12.2030" is expected at DateHelper.fromFields(2030, 11, 24), so the month counts
        // from 0 there.
        assertEquals(DateHelper.fromFields(2030, 11, 24).time, alarm.triggerAtTime)
        assertEquals(TaskNotificationReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)

        // Sending the PendingIntent delivers it as the alarm firing would.
        alarm.operation!!.send()
        settle()

        // The reminder's title is the task name.
        val reminder = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "Buy milk" }
        assertEquals(NotificationBuilder.REMINDERS_CHANNEL_ID, reminder.channelId)
    }
}
