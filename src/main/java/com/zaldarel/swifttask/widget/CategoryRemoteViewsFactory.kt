/*
 * Supplies the rows of a widget's task list: to-do tasks grouped by category, with a header row
 * for each category. onCreate reads the theme, transparency and task size from the binding intent
 * and starts a load. refreshTasks runs each load off the main thread and passes the result to
 * updateTasks on the UI thread. When the list changes, updateWidgetUi switches between the list
 * and the all-done view and makes the widget rebind, after which getCount, getViewAt and getItemId
 * read the stored tasks. onDataSetChanged only schedules a reload, so the pass it triggers still
 * sees the previous list.
 */
package com.zaldarel.swifttask.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import androidx.core.content.ContextCompat
import com.zaldarel.swifttask.R
import com.zaldarel.swifttask.WidgetConfigurationActivity
import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.model.TaskListFactory
import com.zaldarel.swifttask.model.database.AppDatabase
import com.zaldarel.swifttask.util.MaterialColorHelper
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class CategoryRemoteViewsFactory(val context: Context, val intent: Intent?) : RemoteViewsService.RemoteViewsFactory {

    private val DEFAULT_COLOR = context.getString(R.color.defaultTaskColor)
    /**
     * Null until the first load finishes, and until then getCount reports 0.
     */
    var tasks: List<Task>? = null
    lateinit var taskListFactory: TaskListFactory

    var isDarkTheme: Boolean = false
    var transparency: Float = 1f
    var taskSize: Int = WidgetConfigurationActivity.NORMAL

    override fun onCreate() {
        val appDatabase = AppDatabase.createAndGetInstance(context)
        taskListFactory = TaskListFactory(appDatabase)
        intent?.let {
            // Only the dark layout id selects the dark theme; any other stored theme is treated as
            // light.
            isDarkTheme = it.getIntExtra("theme", R.layout.widget) == R.layout.widget_dark
            transparency = it.getFloatExtra("transparency", 1f)
            taskSize = it.getIntExtra("task_size", WidgetConfigurationActivity.NORMAL)
        }

        refreshTasks()
    }

    fun refreshTasks() {
        doAsync {
            // Reads the database off the main thread; the result is stored back on the UI thread.
            val tasks = taskListFactory.sortedByCategory(TaskListFactory.TASKS_TODO)
            uiThread {
                updateTasks(tasks)
            }
        }
    }

    fun updateTasks(tasks: List<Task>) {
        // The list is replaced only when it changes. This check also ends the cycle where
        // updateWidgetUi notifies a change, which reloads the data and returns here.
        if(this.tasks == tasks) {
            return
        }

        this.tasks = tasks
        updateWidgetUi()
    }

    /**
     * The row layout follows theme and task size, and any size other than SMALL or LARGE gets the
     * normal row. For example, dark with LARGE gives widget_tasklist_item_category_dark_large.
     */
    private fun pickItemLayoutId(isDarkTheme: Boolean, taskSize: Int): Int = when(isDarkTheme) {
        true -> when(taskSize) {
            WidgetConfigurationActivity.SMALL -> R.layout.widget_tasklist_item_category_dark_small
            WidgetConfigurationActivity.LARGE -> R.layout.widget_tasklist_item_category_dark_large
            else -> R.layout.widget_tasklist_item_category_dark
        }
        false -> when(taskSize) {
            WidgetConfigurationActivity.SMALL -> R.layout.widget_tasklist_item_category_small
            WidgetConfigurationActivity.LARGE -> R.layout.widget_tasklist_item_category_large
            else -> R.layout.widget_tasklist_item_category
        }
    }

    override fun onDestroy() {

    }

    override fun getLoadingView(): RemoteViews {
        val layoutId = when (isDarkTheme) {
            true -> R.layout.loading_appwidget_dark
            false -> R.layout.loading_appwidget
        }
        return RemoteViews(context.packageName, layoutId)
    }

    override fun getItemId(pos: Int): Long {
        val currentTasks = tasks
        // A position outside the current list, or a call before any list has loaded, reports -1.
        if(currentTasks != null && pos < currentTasks.size) {
            return currentTasks[pos].id.toLong()
        } else {
            return -1
        }
    }

    override fun onDataSetChanged() {
        refreshTasks()
    }

    override fun getViewAt(position: Int): RemoteViews {
        val currentTasks = tasks
        if(currentTasks != null && position < currentTasks.size) {
            val task = currentTasks[position]

            val childView: RemoteViews
            // Placeholder tasks stand for category headers and show only the category name after a
            // hash sign.
            if(task.isPlaceholder) {
                val layout = when(isDarkTheme) {
                    true -> R.layout.category_category_item_dark
                    false -> R.layout.category_category_item_light
                }
                childView = RemoteViews(context.packageName, layout)
                childView.setTextViewText(R.id.categoryText, "#${task.sortedCategory?.name}")
            } else {
                // Tasks without a category use the default task color. isDarkColor chooses the
                // icon tint: the primary color on dark swatches and black on light ones.
                val taskColor = task.sortedCategory?.color ?: DEFAULT_COLOR
                val color = Color.parseColor(taskColor)
                val needsWhiteText = MaterialColorHelper.isDarkColor(taskColor)

                val layout = pickItemLayoutId(isDarkTheme, taskSize)
                childView = RemoteViews(context.packageName, layout)
                childView.setTextViewText(R.id.widgetTaskName, task.name)
                childView.setInt(R.id.widgetTaskColor, "setColorFilter", color)

                task.icon?.let {
                    // The icon is stored as a drawable name and is resolved to a resource id when
                    // the row is bound.
                    val resId = context.resources.getIdentifier(it, "drawable", context.packageName)
                    childView.setImageViewResource(R.id.widgetTaskIcon, resId)
                    val tint: Int = if (needsWhiteText) ContextCompat.getColor(context, R.color.colorPrimary) else ContextCompat.getColor(context, R.color.colorBlack)
                    childView.setInt(R.id.widgetTaskIcon, "setColorFilter", tint)

                    childView.setViewVisibility(R.id.widgetTaskIcon, View.VISIBLE)
                } ?: run {
                    // INVISIBLE keeps the icon's space, whereas the recurring marker below is
                    // taken out of the layout with GONE.
                    childView.setViewVisibility(R.id.widgetTaskIcon, View.INVISIBLE)
                }
                childView.setViewVisibility(R.id.widgetTaskRecurring, if(task.isRecurring) View.VISIBLE else View.GONE)

                // When the check view is tapped, this is filled into the provider's done template,
                // adding the task id to the broadcast.
                val doneIntent = Intent()
                doneIntent.putExtra("taskId", task.id)
                childView.setOnClickFillInIntent(R.id.widgetCheckLight, doneIntent)
            }

            return childView
        } else {
            // An out-of-range position gets an empty row in the current item layout instead of
            // failing.
            val layout = pickItemLayoutId(isDarkTheme, taskSize)
            return RemoteViews(context.packageName, layout)
        }
    }

    override fun getCount(): Int {
        return tasks?.size ?: 0
    }

    override fun getViewTypeCount(): Int {
        // The header row layout and the task row layout
        return 2
    }

    override fun hasStableIds(): Boolean {
        // Row ids come from task ids, which is what this promise to the list relies on.
        return true
    }

    fun updateWidgetUi() {
        val layoutId = if(isDarkTheme) {
            R.layout.widget_dark
        } else {
            R.layout.widget
        }

        val views = RemoteViews(context.packageName, layoutId)

        // An empty list, or one not yet loaded, shows the all-done view in place of the list.
        if(tasks == null || tasks!!.isEmpty()) {
            views.setViewVisibility(R.id.widgetTaskList, View.GONE)
            views.setViewVisibility(R.id.widgetAllDone, View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.widgetAllDone, View.GONE)
            views.setViewVisibility(R.id.widgetTaskList, View.VISIBLE)
        }

        val mgr = AppWidgetManager.getInstance(context)
        val cn = ComponentName(context, CategoryAppWidgetProvider::class.java)
        // The partial update merges only these visibility changes into every widget of this
        // provider. The layout, adapter and intents set by onUpdate stay in place, and the notify
        // then makes the lists rebind.
        mgr.partiallyUpdateAppWidget(mgr.getAppWidgetIds(cn), views)
        mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.widgetTaskList)

    }
}
