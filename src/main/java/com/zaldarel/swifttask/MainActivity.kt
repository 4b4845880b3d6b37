/*
 * Hosts a two-page ViewPager with page icons, a bottom bar and a floating button, and passes task
 * actions on to a TasksPresenter. Before it inflates the layout, it picks a light or dark theme:
 * from the system night mode on Android 10 and above, and from the stored "dark_theme" preference
 * below that. The current page is kept in two places: in the saved-instance bundle, and in the
 * intent's extras, which onStop writes and onResume reads back. onResume also handles one-shot
 * intent requests (shared text, an add-task flag). If neither applies, it refreshes the tasks
 * after an earlier pause.
 */
package com.zaldarel.swifttask

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Static handle to the activity while it is active: onCreate and onResume set it and
         * onPause clears it, so it is null whenever the activity is paused.
         */
        var mThis : MainActivity? = null
    }
    lateinit var presenter: TasksPresenter
    // False on the first resume, so the first onResume does no refresh; onPause sets it, so every
    // later resume reloads the tasks.
    var refreshTasks = false

    var isDarkTheme = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme must be chosen here because setTheme only takes effect before setContentView.
        // The mask keeps only the night bits of uiMode.
        isDarkTheme =
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            } else PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dark_theme", false)
        if(isDarkTheme) setTheme(R.style.AppTheme_NoActionBar_Dark)

        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.bar))
        mThis = this
        presenter = TasksPresenter(this)

        // The light-navigation-bar flag exists only from API 26, and it is applied only in the
        // light theme, so the bar's icons are drawn dark on a light background.
        if(!isDarkTheme && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) window.decorView.apply {
            systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }

        bar.replaceMenu(R.menu.menu_main)

        // Restores the page after the activity is recreated. A missing key falls back to page 0.
        if (savedInstanceState != null) {
            viewPager.currentItem = savedInstanceState.getInt("viewpager_page", 0)
        }

        viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrolled(pos: Int, v: Float, i1: Int) {

            }

            override fun onPageSelected(pos: Int) {
                // Any page other than 0 counts as the second page: its icon goes to full opacity,
                // the first icon dims to 0.3 and the floating button hides.
                if(pos!=0) {
                    findViewById<ImageView>(R.id.pageIconTodo).alpha = 0.3f
                    findViewById<ImageView>(R.id.pageIconDone).alpha = 1f
                    fab.hide()
                }else{
                    findViewById<ImageView>(R.id.pageIconTodo).alpha = 1f
                    findViewById<ImageView>(R.id.pageIconDone).alpha = 0.3f
                    fab.show()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        findViewById<ImageView>(R.id.pageIconTodo).setOnClickListener {
            findViewById<ViewPager>(R.id.viewPager).currentItem = 0
        }
        findViewById<ImageView>(R.id.pageIconDone).setOnClickListener {
            findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        }
    }

    override fun onResume() {
        super.onResume()
        mThis = this

        fab.setOnClickListener {
            presenter.onNewTaskClicked()
        }
        fab.setOnLongClickListener {
            presenter.onOpenCreateTask(null)
            true
        }

        presenter.handleGoogleAssistantAction(intent)
        // A note or a share is handled once: the next resume finds no action.
        val action = intent.action
        intent.action = null

        // Any extras at all trigger this read, including the page onStop stored. Extras that lack
        // the key fall back to page 0.
        if (intent.extras != null) {
            viewPager.currentItem = intent.extras!!.getInt("viewpager_page", 0)
        }

        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        // Reads back the sorting that onPause stored. The default is SORT_BY_CATEGORY.
        presenter.currSorting = sp.getInt("current-sorting", TasksPresenter.SORT_BY_CATEGORY)

        // -------------------- sharing --------------------------
        if (action == Intent.ACTION_SEND) {
            // Opens the new-task dialog prefilled with the shared text; null text becomes an empty
            // string. The early return skips the refresh for this resume.
            val taskText = intent.getStringExtra(Intent.EXTRA_TEXT)
            presenter.openNewTaskDirectly(taskText ?: "")
            return
        }

        // -------------------- add task request --------------------------
        val addTaskPressed = intent?.getBooleanExtra("openAddTaskDialog", false) ?: false
        if (intent != null) {
            if (addTaskPressed) {
                // Handled once: the next resume refreshes instead of opening it again.
                intent.removeExtra("openAddTaskDialog")
                presenter.openNewTaskDirectly()
                return
            }
        }
        // Refreshes only on resumes that follow a pause, and only when no share or add-task
        // request returned early.
        if (refreshTasks) presenter.refreshTasks()
    }

    override fun onPause() {
        super.onPause()
        // Marks the next onResume to reload tasks.
        refreshTasks = true
        MainActivity.mThis = null

        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        sp.edit().putInt("current-sorting", presenter.currSorting).apply()
    }

    override fun onStop() {
        super.onStop()
        val extras = Bundle()
        // Written into the intent rather than a saved bundle, so onResume can restore the page
        // even when the activity was only stopped, not recreated.
        extras.putInt("viewpager_page", viewPager.currentItem)
        this.intent.putExtras(extras)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the presenter's new-task dialog if it is still open when the activity is
        // destroyed.
        if (this.presenter.newTaskDialog.isShowing) this.presenter.newTaskDialog.dismiss()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_darktheme -> {switchTheme(); true}
            // Handle item selection
            R.id.action_sort -> {presenter.onChangeSorting(); true}
            R.id.action_settings -> {
                presenter.onOpenSettingsDialog(supportFragmentManager)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Save the current pager page
        outState.run {
            putInt("viewpager_page", viewPager.currentItem)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An interrupted request delivers no results and counts as denied
        if(grantResults.isNotEmpty() && grantResults.map{it == PackageManager.PERMISSION_GRANTED}.reduce{all, perm -> all && perm}) {
            // Every result must be granted: [GRANTED, DENIED] maps to [true, false] and reduces to
            // false, which takes the denied branch.
            presenter.onLocationPermissionsGranted(requestCode)
        }else{
            presenter.onLocationPermissionsDenied(requestCode)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The theme changes only when the system night mode disagrees with the presenter's
        // setting; an undefined mode leaves it as it is.
        when (newConfig.uiMode.and(Configuration.UI_MODE_NIGHT_MASK)) {
            Configuration.UI_MODE_NIGHT_YES -> if(!presenter.settings.isDarkTheme) switchTheme()
            Configuration.UI_MODE_NIGHT_NO -> if(presenter.settings.isDarkTheme) switchTheme()
            Configuration.UI_MODE_NIGHT_UNDEFINED -> Unit
        }
    }

    override fun onBackPressed() {
        // Only on Android 10, and only when this is the root of its task with an empty fragment
        // back stack, does back finish the activity with its transition instead of running the
        // default handling.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && isTaskRoot) {
            if(supportFragmentManager.backStackEntryCount == 0) {
                this.finishAfterTransition()
                return
            }
        }
        super.onBackPressed()
    }

    private fun switchTheme() {
        // Stores the opposite of the current theme, then restarts the activity with no animation.
        // onCreate reads this preference only below Android 10; from Android 10 on, the system
        // night mode decides the theme.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("dark_theme", !isDarkTheme).apply()
        val intent = Intent(this, MainActivity::class.java)
        finish()
        startActivity(intent)
        this.overridePendingTransition(0, 0)
    }
}
