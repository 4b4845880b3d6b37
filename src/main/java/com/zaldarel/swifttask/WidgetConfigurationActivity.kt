/*
 * Lets the user pick a theme, a transparency and a task size for one home-screen widget, then
 * stores the choices and refreshes that widget. Each option button's listener records an index in
 * one of the three selection fields and recolours its group. Those indexes pick values from the
 * THEMES, TRANSPARENCIES and TASK_SIZES arrays. The done button saves the picked values to a
 * preferences file keyed by the widget id, redraws the widget and returns RESULT_OK with the id.
 * Any other way out leaves the result as cancelled.
 */
package com.zaldarel.swifttask

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.RemoteViews

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zaldarel.swifttask.widget.CategoryAppWidgetProvider

class WidgetConfigurationActivity : AppCompatActivity() {

    /**
     * These are the values that get stored, not the indexes used by the buttons.
     */
    companion object {
        val TRANSPARENT = 0.0f

        val HALF = 0.5f
        val OPAQUE = 1.0f
        val SMALL = 0
        val NORMAL = 1
        val LARGE = 2
    }

    /**
     * Each field indexes its array below, so valid values are 0 to 1 for theme and 0 to 2 for the
     * others; the defaults are the dark layout, OPAQUE (1.0f) and NORMAL (1).
     */
    private var selTheme = 1
    private var selTransparency = 2
    private var selTaskSize = 1


    /**
     * The stored theme is the layout resource id itself, so it can be passed straight to
     * RemoteViews.
     */
    private val THEMES = arrayOf(
        R.layout.widget,
        R.layout.widget_dark
    )
    private val TRANSPARENCIES = arrayOf(
        TRANSPARENT,
        HALF,
        OPAQUE
    )
    private val TASK_SIZES = arrayOf(
        SMALL,
        NORMAL,
        LARGE
    )

    /**
     * -1 means no widget id was supplied.
     */
    private var widgetId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_widget_configuration)

        // The default of -1 is used when the launching intent carries no widget id extra.
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)

        // Setting the result to cancelled first means that leaving without pressing done reports a
        // cancelled configuration to the widget host.
        setResult(Activity.RESULT_CANCELED)

        // In each group, a listener sets its index, marks the other buttons in the group
        // unselected and marks itself selected; the groups do not affect one another.
        findViewById<Button>(R.id.theme_option_0).setOnClickListener {
            selTheme = 0
            setUnselected(findViewById(R.id.theme_option_1))
            setSelected(findViewById(R.id.theme_option_0))
        }
        findViewById<Button>(R.id.theme_option_1).setOnClickListener {
            selTheme = 1
            setUnselected(findViewById(R.id.theme_option_0))
            setSelected(findViewById(R.id.theme_option_1))
        }

        findViewById<Button>(R.id.transparency_option_0).setOnClickListener {
            selTransparency = 0
            setUnselected(findViewById(R.id.transparency_option_1))
            setUnselected(findViewById(R.id.transparency_option_2))
            setSelected(findViewById(R.id.transparency_option_0))
        }
        findViewById<Button>(R.id.transparency_option_1).setOnClickListener {
            selTransparency = 1
            setUnselected(findViewById(R.id.transparency_option_0))
            setUnselected(findViewById(R.id.transparency_option_2))
            setSelected(findViewById(R.id.transparency_option_1))
        }
        findViewById<Button>(R.id.transparency_option_2).setOnClickListener {
            selTransparency = 2
            setUnselected(findViewById(R.id.transparency_option_0))
            setUnselected(findViewById(R.id.transparency_option_1))
            setSelected(findViewById(R.id.transparency_option_2))
        }

        findViewById<Button>(R.id.font_size_option_0).setOnClickListener {
            selTaskSize = 0
            setUnselected(findViewById(R.id.font_size_option_1))
            setUnselected(findViewById(R.id.font_size_option_2))
            setSelected(findViewById(R.id.font_size_option_0))
        }
        findViewById<Button>(R.id.font_size_option_1).setOnClickListener {
            selTaskSize = 1
            setUnselected(findViewById(R.id.font_size_option_0))
            setUnselected(findViewById(R.id.font_size_option_2))
            setSelected(findViewById(R.id.font_size_option_1))
        }
        findViewById<Button>(R.id.font_size_option_2).setOnClickListener {
            selTaskSize = 2
            setUnselected(findViewById(R.id.font_size_option_0))
            setUnselected(findViewById(R.id.font_size_option_1))
            setSelected(findViewById(R.id.font_size_option_2))
        }

        findViewById<FloatingActionButton>(R.id.doneFab).setOnClickListener {
            // Without a widget id, the activity finishes with the cancelled result and nothing is
            // saved.
            if (widgetId == -1) {
                finish()
            } else {
                // The values are saved before the widget is refreshed, since apply() updates the
                // in-memory preferences at once.
                saveValues()
                updateWidget()
                val result = Intent()
                result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                setResult(Activity.RESULT_OK, result)
                finish()
            }
        }
    }

    private fun setUnselected(button: Button) {
        button.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
        button.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
    }

    private fun setSelected(button: Button) {
        button.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent))
        button.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    /**
     * Choices go to a file named after the widget, such as "widget_42". Picking theme 0,
     * transparency 1 and size 2 stores R.layout.widget, 0.5f and 2.
     */
    private fun saveValues() {
        val prefs = getSharedPreferences("widget_$widgetId", Context.MODE_PRIVATE)
        val editor = prefs.edit()

        editor.putInt("theme", THEMES[selTheme])
        editor.putFloat("transparency", TRANSPARENCIES[selTransparency])
        editor.putInt("task_size", TASK_SIZES[selTaskSize])

        editor.apply()
    }

    /**
     * Pushes a RemoteViews built from the chosen layout and marks the task list data as changed.
     * It then calls the provider's onUpdate directly for this widget id only.
     */
    private fun updateWidget() {
        val views = RemoteViews(packageName, THEMES[selTheme])
        val appWidgetManager = AppWidgetManager.getInstance(this)
        appWidgetManager.updateAppWidget(widgetId, views)
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.widgetTaskList)
        val widgetProvider = CategoryAppWidgetProvider()
        widgetProvider.onUpdate(this, appWidgetManager, intArrayOf(widgetId))
    }
}
