package com.zaldarel.swifttask

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsAdapter
import com.zaldarel.swifttask.model.builder.DataBuilder
import com.zaldarel.swifttask.model.database.AppDatabase
import com.zaldarel.swifttask.util.CatchwordIconizer
import com.zaldarel.swifttask.widget.CategoryAppWidgetProvider
import com.zaldarel.swifttask.widget.CategoryRemoteViewsService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The widget's check marks a task done; its buttons open the app and quick add.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun reset() = resetSingletons()

    /** Places the widget as a launcher does, which sends the provider its update. */
    private fun widget(): View {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(CategoryAppWidgetProvider::class.java, R.layout.widget)
        settle()
        return widgets.getViewFor(id)
    }

    @Test
    fun checkMarksTaskDone() {
        val db = AppDatabase.createAndGetInstance(app)
        val builder = DataBuilder.createAndGetInstance(db, CatchwordIconizer.getSafeInstance(app), arrayOf("#F44336"))
        val id = inBackground { builder.buildAndSaveDataFromCharSequence("Buy milk #shopping") }
        val list = widget().findViewById<ListView>(R.id.widgetTaskList)

        // The factory's rows as Android's RemoteViewsAdapter serves them, marked as collection
        // items, in the list that holds the provider's template (Robolectric's stand-in for that
        // adapter does not connect here). Row 0 is the #shopping header.
        val intent = Intent(app, CategoryRemoteViewsService::class.java).putExtra("theme", R.layout.widget)
        val factory = Robolectric.buildService(CategoryRemoteViewsService::class.java, intent).create().get().onGetViewFactory(intent)
        factory.onCreate()
        settle()
        list.adapter = object : BaseAdapter() {
            override fun getCount() = factory.count
            override fun getItem(position: Int) = null
            override fun getItemId(position: Int) = factory.getItemId(position)
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                factory.getViewAt(position).apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(app, parent)
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 400, 800)

        list.getChildAt(1).findViewById<View>(R.id.widgetCheckLight).performClick()
        settle()

        assertTrue(inBackground { db.taskDao().getTask(id)!!.isDone })
        assertEquals(app.getString(R.string.done), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun buttonsOpenTheAppAndQuickAdd() {
        val view = widget()

        view.findViewById<View>(R.id.widgetOpenButton).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertFalse(open.getBooleanExtra("openAddTaskDialog", false))

        view.findViewById<View>(R.id.widgetAddButton).performClick()
        val add = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, add.component!!.className)
        val activity = startAsReturningUser(add)
        assertTrue(activity.presenter.newTaskDialog.isShowing)

        // Handled once: closed, it does not open again when the user comes back
        activity.presenter.newTaskDialog.dismiss()
        leaveAndReturn(activity)
        assertFalse(activity.presenter.newTaskDialog.isShowing)
    }

    /** Widgets set up differently get list intents that Android keeps apart, so each gets its own rows. */
    @Test
    fun widgetsWithOtherSettingsGetListIntentsOfTheirOwn() {
        val manager = AppWidgetManager.getInstance(app)
        // Views applied anew, in their host, as a launcher does: Robolectric re-applies in place without the list's intent
        shadowOf(manager).alwaysRecreateViewsDuringUpdate = true
        val (light, dark) = listOf(R.layout.widget, R.layout.widget_dark).map { theme ->
            shadowOf(manager).createWidget(CategoryAppWidgetProvider::class.java, R.layout.widget).also {
                app.getSharedPreferences("widget_$it", Context.MODE_PRIVATE).edit().putInt("theme", theme).commit()
            }
        }
        CategoryAppWidgetProvider().onUpdate(app, manager, intArrayOf(light, dark))
        settle()

        val remoteAdapter = AbsListView::class.java.getDeclaredField("mRemoteAdapter").apply { isAccessible = true }
        val (lightList, darkList) = listOf(light, dark).map {
            (remoteAdapter.get(shadowOf(manager).getViewFor(it).findViewById(R.id.widgetTaskList)) as RemoteViewsAdapter).remoteViewsServiceIntent
        }
        assertEquals(R.layout.widget_dark, darkList.getIntExtra("theme", 0))
        assertFalse(lightList.filterEquals(darkList))
    }
}
