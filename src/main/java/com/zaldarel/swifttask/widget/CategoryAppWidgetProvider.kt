/*
 * Builds the views for each placed widget from that widget's saved settings, then wires up its
 * list and buttons. onUpdate reads the per-widget preferences and picks the frame layout with
 * pickLayoutId. It points the task list at CategoryRemoteViewsService, with the settings as
 * extras. It then attaches a broadcast template for marking tasks done, plus activity intents for
 * the open and add buttons. For update broadcasts, onReceive first tells every widget of this
 * provider that its list data changed, so the factories reload tasks before the default handling
 * runs.
 */
package com.zaldarel.swifttask.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.zaldarel.swifttask.MainActivity
import com.zaldarel.swifttask.R
import com.zaldarel.swifttask.WidgetConfigurationActivity
import com.zaldarel.swifttask.model.builder.NotificationBuilder
import com.zaldarel.swifttask.receiver.TaskDoneReceiver

class CategoryAppWidgetProvider : AppWidgetProvider() {

    /**
     * Action set on the done broadcast, which each row's fill-in intent completes with a task id.
     */
    val ON_DONE = "on_done"

    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        // If any argument is null there is nothing to draw, so the call does nothing.
        if(context == null || appWidgetManager == null || appWidgetIds == null) {
            return
        }

        for(appWidgetId in appWidgetIds) {
            // Settings live in one preferences file per widget, such as widget_12 for id 12. A
            // widget with no saved settings gets the light layout, full opacity and the normal
            // task size.
            val preferences = context.getSharedPreferences("widget_$appWidgetId", Context.MODE_PRIVATE)
            val theme = preferences.getInt("theme", R.layout.widget)
            val transparency = preferences.getFloat("transparency", 1f)
            val taskSize = preferences.getInt("task_size", WidgetConfigurationActivity.NORMAL)

            val layoutId = pickLayoutId(theme, transparency)
            val remoteView = RemoteViews(context.packageName, layoutId)

            val intent = Intent(context, CategoryRemoteViewsService::class.java)
            intent.putExtra("theme", theme)
            intent.putExtra("transparency", transparency)
            intent.putExtra("task_size", taskSize)
            // Intent matching ignores extras: they go into the data too, so that widgets with other
            // settings get a factory of their own.
            intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
            remoteView.setRemoteAdapter(R.id.widgetTaskList, intent)

            // Rows carry only a fill-in intent with the task id, and the framework merges it into
            // this template to send the done broadcast.
            val doneIntent: PendingIntent = createTaskDonePendingIntentTemplate(context)
            remoteView.setPendingIntentTemplate(R.id.widgetTaskList, doneIntent)

            val openIntent = createOpenAppPendingIntent(context)
            remoteView.setOnClickPendingIntent(R.id.widgetOpenButton, openIntent)

            val addIntent = createOpenAppAndDialogPendingIntent(context)
            remoteView.setOnClickPendingIntent(R.id.widgetAddButton, addIntent)

            appWidgetManager.updateAppWidget(appWidgetId, remoteView)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE && context != null) {
            val mgr = AppWidgetManager.getInstance(context)
            val cn = ComponentName(context, CategoryAppWidgetProvider::class.java)
            mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.widgetTaskList)
        }
        // Called after the notify, so the default update handling, which ends in onUpdate, still
        // runs.
        super.onReceive(context, intent)
    }

    private fun createTaskDonePendingIntentTemplate(context: Context): PendingIntent {
        val doneIntent = Intent(context, TaskDoneReceiver::class.java)
        doneIntent.action = ON_DONE
        return PendingIntent.getBroadcast(context, 0, doneIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun createOpenAppPendingIntent(context: Context): PendingIntent {
        val openIntent = Intent(context, MainActivity::class.java)
        return PendingIntent.getActivity(context, NotificationBuilder.OPEN_ID, openIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun createOpenAppAndDialogPendingIntent(context: Context): PendingIntent {
        val addIntent = Intent(context, MainActivity::class.java)
        addIntent.putExtra("openAddTaskDialog", true)
        // Together these flags start MainActivity in a fresh task and clear any existing one, so a
        // newly created activity receives the dialog extra.
        addIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        addIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Extras and flags don't count when PendingIntents are matched, so the request code is
        // what keeps this one apart from the open-app intent.
        return PendingIntent.getActivity(context, NotificationBuilder.ADD_ID, addIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * The theme is stored as a layout id: R.layout.widget means light and any other value means
     * dark. Transparency must equal a constant exactly, and other values get the opaque layout.
     * For example, a dark theme with HALF gives widget_dark_frame_75.
     */
    private fun pickLayoutId(theme: Int, transparency: Float): Int = when (theme) {
        R.layout.widget -> when (transparency) {
            WidgetConfigurationActivity.TRANSPARENT -> R.layout.widget_frame_50
            WidgetConfigurationActivity.HALF -> R.layout.widget_frame_75
            else -> R.layout.widget
        }
        else -> when (transparency) {
            WidgetConfigurationActivity.TRANSPARENT -> R.layout.widget_dark_frame_50
            WidgetConfigurationActivity.HALF -> R.layout.widget_dark_frame_75
            else -> R.layout.widget_dark
        }
    }
}
