package com.zaldarel.swifttask

import android.content.Intent
import android.preference.PreferenceManager
import android.widget.Switch
import android.widget.TextView
import com.zaldarel.swifttask.model.settings.Settings
import com.zaldarel.swifttask.view.adapter.CategoryTaskRecyclerViewAdapter
import com.zaldarel.swifttask.view.fragment.MainActivityFragment
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = resetSingletons()

    /** The date line of the task's row in the to-do list. */
    private fun shownDate(activity: MainActivity, name: String): String {
        val list = activity.supportFragmentManager.fragments
            .filterIsInstance<MainActivityFragment>().single { it.arguments?.getInt("page") == 0 }.taskListView!!
        val position = (list.adapter as CategoryTaskRecyclerViewAdapter).data.indexOfFirst { it.name == name }
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.taskDetailsLine1).text.toString()
    }

    /**
     * The American dates switch of the settings sheet is stored, and the Settings the next
     * start reads show the task's date in the list as month/day/year.
     */
    @Test
    fun americanDatesSwitchIsStoredAndReadBack() {
        // A returning user who shows dates in the list.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("first_start", false).putBoolean("show_dates", true).commit()
        val controller: ActivityController<MainActivity> =
            Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        settle()
        val activity = controller.get()
        activity.presenter.addDataFromSwiftCharSequence("Pay rent *24.12.2030")
        settle()
        assertTrue(shownDate(activity, "Pay rent").endsWith("24.12.2030"))

        assertTrue(activity.onOptionsItemSelected(RoboMenuItem(R.id.action_settings)))
        settle()
        val sheet = activity.presenter.settingsDialog.requireView()
        sheet.findViewById<Switch>(R.id.settingsUseAmericanDate).performClick()
        settle()
        assertTrue(Settings(app).isUseAmericanDate)
        // The row already on screen shows it at once
        assertTrue(shownDate(activity, "Pay rent").endsWith("12/24/2030"))

        controller.recreate()
        settle()
        assertTrue(shownDate(controller.get(), "Pay rent").endsWith("12/24/2030"))
    }
}
