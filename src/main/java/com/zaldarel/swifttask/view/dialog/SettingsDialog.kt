/*
 * A bottom sheet lets the user toggle app settings. Each switch starts from, and writes straight
 * into, the presenter's Settings object held by MainActivity. onCreate picks the sheet style from
 * the "dark_theme" preference before any view exists. onCreateView then reads the settings from
 * the host activity and wires every switch. Several listeners also act at once: they publish or
 * cancel the steady notification, schedule the reminder alarm, move the bottom bar's button,
 * rebind task rows through redrawTasks, or ask the presenter to refresh tasks.
 */
package com.zaldarel.swifttask.view.dialog

import android.os.Bundle
import android.preference.PreferenceManager
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zaldarel.swifttask.MainActivity
import com.zaldarel.swifttask.R
import com.zaldarel.swifttask.model.builder.AlarmBuilder
import com.zaldarel.swifttask.model.builder.NotificationBuilder
import com.zaldarel.swifttask.model.settings.Settings
import com.zaldarel.swifttask.view.fragment.MainActivityFragment

class SettingsDialog : BottomSheetDialogFragment() {

    /**
     * Stays null until onCreateView assigns it, and every later read uses !!, so touching it
     * before the view is created throws.
     */
    var settings: Settings? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // The style has to be set here, before the dialog is built; a missing "dark_theme" key
        // counts as false and gives the light sheet.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dark_theme", false))
            setStyle(STYLE_NORMAL, R.style.SheetDialog_Dark)
        else
            setStyle(STYLE_NORMAL, R.style.SheetDialog)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        // The cast throws a ClassCastException if the dialog is shown from any activity other than
        // MainActivity, and every cast in the listeners below relies on the same host.
        settings = (context as MainActivity).presenter.settings

        val privacyTextView = view.findViewById<TextView>(R.id.settingsPrivacyPolicy)
        // LinkMovementMethod lets links inside the text be tapped, and the safe call skips this
        // when the layout lacks the view.
        privacyTextView?.movementMethod = LinkMovementMethod.getInstance()

        val steadyNotificationSwitch: Switch = view.findViewById(R.id.settingsSteadyNotification)
        // The checked state is set before the listener is attached, so showing the saved value
        // does not itself publish or cancel anything.
        steadyNotificationSwitch.isChecked = settings!!.isSteadyNotificationEnabled
        steadyNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->

            settings!!.isSteadyNotificationEnabled = isChecked

            // Once the fragment is detached, context is null, and the listener then only stores
            // the new value.
            if (context != null) {
                if (isChecked) {
                    NotificationBuilder.buildAndPublishSteadyNotification(context!!)
                } else {
                    NotificationBuilder.cancelSteadyNotification(context!!)
                }
            }

        }

        val reminderNotificationSwitch: Switch = view.findViewById(R.id.settingsReminderNotification)
        reminderNotificationSwitch.isChecked = settings!!.isReminderNotificationEnabled
        reminderNotificationSwitch.setOnCheckedChangeListener { _, isChecked ->

            settings!!.isReminderNotificationEnabled = isChecked

            if (context != null) {
                if (isChecked) {
                    // Only the enabling branch does more than store the flag.
                    AlarmBuilder.scheduleDailyTaskReminderAlarm(context!!)
                }
            }

        }

        val openAdvancedDirectlySwitch: Switch = view.findViewById(R.id.settingsOpenAdvanced)
        openAdvancedDirectlySwitch.isChecked = settings!!.isOpenAdvancedDirectlyEnabled
        // Only stored; nothing on screen changes from this listener.
        openAdvancedDirectlySwitch.setOnCheckedChangeListener { _, isChecked ->

            settings!!.isOpenAdvancedDirectlyEnabled = isChecked

        }

        val centerFabSwitch: Switch = view.findViewById(R.id.settingsCenterFab)
        centerFabSwitch.isChecked = settings!!.isFabCentered
        centerFabSwitch.setOnCheckedChangeListener { _, isChecked ->

            settings!!.isFabCentered = isChecked

            if (context != null) {
                // The bar is looked up on the activity's own layout, not in this sheet; checked
                // moves the button to the centre and unchecked moves it to the end.
                val activity = context as MainActivity
                if (isChecked)
                    activity.findViewById<BottomAppBar>(R.id.bar).fabAlignmentMode =
                            BottomAppBar.FAB_ALIGNMENT_MODE_CENTER
                else activity.findViewById<BottomAppBar>(R.id.bar).fabAlignmentMode =
                        BottomAppBar.FAB_ALIGNMENT_MODE_END
            }

        }

        val showDatesSwitch: Switch = view.findViewById(R.id.settingsShowDates)
        showDatesSwitch.isChecked = settings!!.isShowDates
        showDatesSwitch.setOnCheckedChangeListener { _, isChecked ->

            settings!!.isShowDates = isChecked

            if (context != null) {
                val activity = context as MainActivity

                // The rows are bound anew so the new display option shows in rows already on
                // screen.
                redrawTasks(activity)
            }

        }

        val showLocationsSwitch: Switch = view.findViewById(R.id.settingsShowLocations)
        showLocationsSwitch.isChecked = settings!!.isShowLocations
        showLocationsSwitch.setOnCheckedChangeListener { _, isChecked ->

            settings!!.isShowLocations = isChecked

            if (context != null) {
                val activity = context as MainActivity

                redrawTasks(activity)
            }

        }

        val showCategoriesSwitch: Switch = view.findViewById(R.id.settingsShowCategories)
        showCategoriesSwitch.isChecked = settings!!.isShowCategories
        showCategoriesSwitch.setOnCheckedChangeListener { _, isChecked ->

            settings!!.isShowCategories = isChecked

            if (context != null) {
                val activity = context as MainActivity

                redrawTasks(activity)
            }

        }

        val showTimesSwitch: Switch = view.findViewById(R.id.settingsShowTimes)
        showTimesSwitch.isChecked = settings!!.isShowTimes
        showTimesSwitch.setOnCheckedChangeListener { _, isChecked ->

            settings!!.isShowTimes = isChecked

            if (context != null) {
                val activity = context as MainActivity

                redrawTasks(activity)
            }

        }

        // Like the other display switches above, a change only takes effect once the visible rows
        // are bound again.
        val useAmericanDateSwitch: Switch = view.findViewById(R.id.settingsUseAmericanDate)
        useAmericanDateSwitch.isChecked = settings!!.isUseAmericanDate
        useAmericanDateSwitch.setOnCheckedChangeListener { _, isChecked ->

            settings!!.isUseAmericanDate = isChecked

            if (context != null) {
                val activity = context as MainActivity

                redrawTasks(activity)
            }

        }

        val autoremoveSwitch: Switch = view.findViewById(R.id.settingsAutoremove)
        autoremoveSwitch.isChecked = settings!!.isAutoremoveEnabled
        autoremoveSwitch.setOnCheckedChangeListener { _, isChecked ->

            settings!!.isAutoremoveEnabled = isChecked

            if (context != null) {
                val activity = context as MainActivity

                // This asks the presenter to refresh its tasks instead of only rebinding rows.
                activity.presenter.refreshTasks()
            }

        }

        val autopinSwitch: Switch = view.findViewById(R.id.settingsAutopin)
        autopinSwitch.isChecked = settings!!.isAutoPinEnabled
        // Only stored; no immediate effect is triggered here.
        autopinSwitch.setOnCheckedChangeListener { _, isChecked ->

            settings!!.isAutoPinEnabled = isChecked

        }

        val steadyTaskNotifications: Switch = view.findViewById(R.id.settingsSteadyTaskNotifications)
        steadyTaskNotifications.isChecked = settings!!.isSteadyTaskNotifications
        // Only stored; the steady notification already showing is not rebuilt by this listener.
        steadyTaskNotifications.setOnCheckedChangeListener { _, isChecked ->

            settings!!.isSteadyTaskNotifications = isChecked

        }

        return view

    }

    /**
     * Rows read the display options as they are bound, and a refresh finds no changed task to
     * rebind, so both pages bind their rows anew.
     */
    private fun redrawTasks(activity: MainActivity) {
        // Every attached MainActivityFragment is covered, and a page whose list or adapter is
        // still null is skipped by the safe calls. notifyDataSetChanged makes each adapter bind
        // all its rows again.
        activity.supportFragmentManager.fragments.filterIsInstance<MainActivityFragment>()
                .forEach { it.taskListView?.adapter?.notifyDataSetChanged() }
    }

}
