/*
 * Keeps boolean preferences from the default SharedPreferences in fields, and each setter writes a
 * change straight back. The constructor stores the context and calls load. load reads each key
 * with its default and, on Android 10 and later, lets the system night mode decide the theme. It
 * then does the first-start, intro and new-feature bookkeeping through extra preference writes.
 */
package com.zaldarel.swifttask.model.settings

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.preference.PreferenceManager

import java.util.Locale

class Settings(context: Context) {

    val context: Context?

    var addNewFeatureTask = false

    /**
     * Initial values here skip the setter, so nothing is stored until a value is assigned, as load
     * does for every key.
     */
    var isDarkTheme: Boolean = false
        set(value) {
            field = value
            storeField("dark_theme", value)
        }
    var isSteadyNotificationEnabled: Boolean = true
        set(value) {
            field = value
            storeField("steady_notification", value)
        }
    var isReminderNotificationEnabled: Boolean = true
        set(value) {
            field = value
            storeField("reminder_notification", value)
        }
    var isOpenAdvancedDirectlyEnabled: Boolean = false
        set(value) {
            field = value
            storeField("open_advanced", value)
        }
    var isFabCentered: Boolean = true
        set(value) {
            field = value
            storeField("center_fab", value)
        }
    var isShowDates: Boolean = false
        set(value) {
            field = value
            storeField("show_dates", value)
        }
    var isShowTimes: Boolean = false
        set(value) {
            field = value
            storeField("show_times", value)
        }
    var isShowLocations: Boolean = false
        set(value) {
            field = value
            storeField("show_locations", value)
        }
    var isShowCategories: Boolean = false
        set(value) {
            field = value
            storeField("show_categories", value)
        }
    var isAutoPinEnabled: Boolean = false
        set(value) {
            field = value
            storeField("auto_pin", value)
        }
    var isUseAmericanDate: Boolean = false
        set(value) {
            field = value
            storeField("use_american_date", value)
        }
    var isAutoremoveEnabled: Boolean = false
        set(value) {
            field = value
            storeField("autoremove", value)
        }
    var isSteadyTaskNotifications: Boolean = false
        set(value) {
            field = value
            storeField("steady_task_notifications", value)
        }
    var isFirstStart: Boolean = false
    set(value) {
        field = value
        storeField("first_start", value)
    }
    var isIntroActive: Boolean = false
        set(value) {
            field = value
            storeField("intro_active", value)
        }

    init {
        // This must come before load, because the setters that load triggers call storeField,
        // which needs context.
        this.context = context
        load(context)
    }

    fun load(context: Context) {

        // load settings
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        // Each assignment goes through its setter and writes the value back, so a missing key has
        // its default stored. A missing autoremove key reads as true, though the field starts as
        // false.
        this.isDarkTheme = prefs.getBoolean("dark_theme", false)
        this.isSteadyNotificationEnabled = prefs.getBoolean("steady_notification", true)
        this.isReminderNotificationEnabled = prefs.getBoolean("reminder_notification", true)
        this.isOpenAdvancedDirectlyEnabled = prefs.getBoolean("open_advanced", false)
        this.isFabCentered = prefs.getBoolean("center_fab", true)
        this.isShowDates = prefs.getBoolean("show_dates", false)
        this.isShowTimes = prefs.getBoolean("show_times", false)
        this.isShowLocations = prefs.getBoolean("show_locations", false)
        this.isShowCategories = prefs.getBoolean("show_categories", false)
        this.isAutoPinEnabled = prefs.getBoolean("auto_pin", false)
        this.isUseAmericanDate = prefs.getBoolean("use_american_date", false)
        this.isAutoremoveEnabled = prefs.getBoolean("autoremove", true)
        this.isSteadyTaskNotifications = prefs.getBoolean("steady_task_notifications", false)
        this.isFirstStart = prefs.getBoolean("first_start", true)
        this.isIntroActive = prefs.getBoolean("intro_active", false)

        // follow the system's night mode where it is available
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val currentNightMode: Int = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            // On every load this replaces the stored dark_theme value, and the setter writes it
            // back.
            isDarkTheme = currentNightMode == Configuration.UI_MODE_NIGHT_YES
        }

        if(isFirstStart) {
            // This overrides the true that the isFirstStart assignment just wrote back. The field
            // itself stays true for this instance, while intro_active is only stored and not set
            // on the field.
            prefs.edit().putBoolean("first_start", false).apply()
            prefs.edit().putBoolean("intro_active", true).apply();

            // check if device language is american
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Only the stored preference changes here; isUseAmericanDate keeps the value read
                // earlier until the next load.
                val locale = context.resources.configuration.locales[0]
                if (locale == Locale.US)
                    prefs.edit().putBoolean("use_american_date", true).apply()
            }
        }

        if(isIntroActive) {
            // This clears the flag on the launch after first start, the only launch that reads
            // isIntroActive as true.
            prefs.edit().putBoolean("intro_active", false).apply();
        }

        // From a fresh install: launch one has isFirstStart true, and launch two reads
        // intro_active as true and clears it. Launch three has both false, so new_feature_160 is
        // stored and addNewFeatureTask is set. Later launches find the flag and skip this block.
        if(!isFirstStart && !isIntroActive && !prefs.getBoolean("new_feature_160", false)) {
            prefs.edit().putBoolean("new_feature_160", true).apply();
            addNewFeatureTask = true
        }
    }

    private fun storeField(name: String, value: Boolean) {
        if(context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(name, value)
                .apply()
        }
    }
}
