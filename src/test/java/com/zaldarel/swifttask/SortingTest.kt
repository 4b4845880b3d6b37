/*
 * Starts MainActivity as a returning user by setting first_start to false. The first test adds two
 * tasks through the presenter and marks the dated one done. It then presses the sort item through
 * a RoboMenuItem and checks the to-do page's adapter class and the toast after each press. After
 * setting date order it checks the done page's header row and that the order survives recreate.
 * The second test presses the dark-theme item, checks the stored preference and the restart, and
 * builds the restarted screen under the night qualifier.
 */
package com.zaldarel.swifttask

import android.content.Intent
import android.preference.PreferenceManager
import com.zaldarel.swifttask.model.database.AppDatabase
import com.zaldarel.swifttask.view.adapter.CategoryTaskRecyclerViewAdapter
import com.zaldarel.swifttask.view.adapter.DateTaskRecyclerViewAdapter
import com.zaldarel.swifttask.view.adapter.SimpleTaskRecyclerViewAdapter
import com.zaldarel.swifttask.view.fragment.MainActivityFragment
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SortingTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = resetSingletons()

    /** A returning user's start: no intro. */
    private fun start(): ActivityController<MainActivity> {
        // With first_start false the intro is skipped; on a first start MainActivity opens it, as
        // IntroTest shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_start", false).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        settle()
        return controller
    }

    /**
     * Page 0 is the to-do list and page 1 the done list. single fails unless exactly one fragment
     * has that page argument.
     */
    private fun todoAdapter(activity: MainActivity, page: Int = 0) = activity.supportFragmentManager.fragments
        .filterIsInstance<MainActivityFragment>().single { it.arguments?.getInt("page") == page }.taskListView!!.adapter

    /** The sort item cycles category, date and creation order, and the order outlives a recreation. */
    @Test
    fun sortItemCyclesTheOrdersAndTheOrderIsKept() {
        val controller = start()
        val activity = controller.get()
        // The #shopping marker gives a category and *20.01.2031 gives a date, so both orders have
        // something to group by.
        activity.presenter.addDataFromSwiftCharSequence("Buy milk #shopping")
        activity.presenter.addDataFromSwiftCharSequence("File taxes *20.01.2031")
        settle()
        activity.presenter.onTaskDoneStateChanged(inBackground { AppDatabase.getInstance().taskDao().getAll() }
            .single { it.name.startsWith("File taxes") }.id!!, true)
        settle()
        assertTrue(todoAdapter(activity) is CategoryTaskRecyclerViewAdapter)

        val sort = RoboMenuItem(R.id.action_sort)
        // Each entry holds the adapter and toast expected after one press. Starting from category
        // order, the presses go to date, then simple, then back to category.
        listOf(
            DateTaskRecyclerViewAdapter::class.java to R.string.sorting_by_date,
            SimpleTaskRecyclerViewAdapter::class.java to R.string.sorting_by_simple,
            CategoryTaskRecyclerViewAdapter::class.java to R.string.sorting_by_category
        ).forEach { (adapterClass, toast) ->
            assertTrue(activity.onOptionsItemSelected(sort))
            settle()
            assertEquals(adapterClass, todoAdapter(activity)!!.javaClass)
            assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast())
        }

        // A fourth press moves from category back to date order, so the done page below is grouped
        // by date.
        activity.onOptionsItemSelected(sort)
        settle()
        // The done page lists its dated task under the date's header
        val done = (todoAdapter(activity, 1) as DateTaskRecyclerViewAdapter).data
        // A placeholder header with an empty name comes before the dated task it groups.
        assertEquals(listOf(true to "", false to "File taxes"), done.map { it.isPlaceholder to it.name.toString().trim() })
        controller.recreate()
        settle()
        val recreated = controller.get()
        // currSorting must still be date order after recreate, which shows the choice outlives the
        // activity.
        assertEquals(TasksPresenter.SORT_BY_NOTIFICATION_DATE, recreated.presenter.currSorting)
        assertTrue(todoAdapter(recreated) is DateTaskRecyclerViewAdapter)
    }

    /**
     * The dark-theme item stores the other theme and restarts the screen. From API 29 (the
     * SDK here) the restarted screen takes the system's night mode, so it comes up dark at night.
     */
    @Test
    fun darkThemeItemRestartsTheScreenInTheDarkTheme() {
        val activity = start().get()
        assertFalse(activity.isDarkTheme)

        assertTrue(activity.onOptionsItemSelected(RoboMenuItem(R.id.action_darktheme)))
        // The item stores the theme, finishes this activity and records a start of MainActivity.
        assertTrue(activity.isFinishing)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("dark_theme", false))
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)

        // Adding the night qualifier before building the restart stands in for the system being in
        // night mode.
        RuntimeEnvironment.setQualifiers("+night")
        val restarted = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        settle()
        assertTrue(restarted.isDarkTheme)
        assertTrue(restarted.presenter.settings.isDarkTheme)
    }
}
