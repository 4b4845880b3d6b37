/*
 * Drives a first start end to end under Robolectric. The test launches MainActivity with the
 * launcher intent, then checks that the stored category names match the preset_categories array
 * and that IntroActivity was started. It builds the intro from that recorded intent and presses
 * its button three times, checking the pager page and the button label on the way. The intent from
 * the last press is fed back into MainActivity to show that a later start opens no second intro.
 * resetSingletons runs after each test.
 */
package com.zaldarel.swifttask

import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.zaldarel.swifttask.model.database.AppDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntroTest {

    @After
    fun tearDown() = resetSingletons()

    /** The launcher's first start stores the presets and opens the intro, whose three pages lead to the main screen. */
    @Test
    fun firstStartStoresPresetsAndTheIntroLeadsToTheMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        // This is the intent the launcher would use. The !! makes the test fail when no launcher
        // activity is declared for the package.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        settle()

        // Both sides are compared as sets, so the order of the stored rows does not matter and
        // duplicates collapse on either side.
        val stored = inBackground { AppDatabase.getInstance().categoryDao().getAll().map { it.name } }
        assertEquals(app.resources.getStringArray(R.array.preset_categories).toSet(), stored.toSet())
        // nextStartedActivity takes the oldest recorded start off the list. Each later call
        // therefore sees the next one, and it returns null once none are left.
        val introIntent = shadowOf(app).nextStartedActivity
        assertEquals(IntroActivity::class.java.name, introIntent.component!!.className)

        val intro = Robolectric.buildActivity(IntroActivity::class.java, introIntent).setup().get()
        val pager = intro.findViewById<ViewPager>(R.id.intro_viewpager)
        val button = intro.findViewById<Button>(R.id.intro_btn_got_it)
        // Each press moves the pager one page: 0 to 1, then 1 to 2. On the last page the label
        // becomes got_it, and the third press starts MainActivity instead of paging.
        button.performClick()
        assertEquals(1, pager.currentItem)
        button.performClick()
        assertEquals(2, pager.currentItem)
        assertEquals(intro.getString(R.string.got_it), button.text.toString())
        button.performClick()
        val mainIntent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, mainIntent.component!!.className)

        // The main screen opened by Got it is no first start any more: no second intro.
        Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup()
        settle()
        // The starts recorded earlier were already taken, so null means this second launch started
        // nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
