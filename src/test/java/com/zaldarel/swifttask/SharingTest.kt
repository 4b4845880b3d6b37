package com.zaldarel.swifttask

import android.content.Intent
import android.widget.EditText
import com.zaldarel.swifttask.model.database.AppDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharingTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = resetSingletons()

    /** Starts the activity Android picks for the intent, as a returning user (no intro). */
    private fun deliver(intent: Intent): MainActivity {
        val target = app.packageManager.resolveActivity(intent.setPackage(app.packageName), 0)!!.activityInfo
        assertEquals(MainActivity::class.java.name, target.name)
        intent.setClassName(app, target.name)
        return startAsReturningUser(intent)
    }

    /** Text shared into the app opens quick add holding it. */
    @Test
    fun sharedTextOpensQuickAddHoldingIt() {
        val activity = deliver(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Buy milk"))

        val quickAdd = activity.presenter.newTaskDialog
        assertTrue(quickAdd.isShowing)
        assertEquals("Buy milk", quickAdd.findViewById<EditText>(R.id.createTaskEditText).text.toString().trim())

        // Handled once: leaving the app and coming back does not open it again
        quickAdd.dismiss()
        leaveAndReturn(activity)
        assertFalse(quickAdd.isShowing)
    }

    /** An assistant note is stored, its "category X" giving the task that category. */
    @Test
    fun assistantNoteIsStoredInItsCategory() {
        val activity = deliver(Intent("com.google.android.gms.actions.CREATE_NOTE").setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Call Anna category work"))

        // Handled once: leaving the app and coming back does not store it again
        leaveAndReturn(activity)
        val stored = inBackground {
            val db = AppDatabase.getInstance()
            db.taskDao().getAll().map { task ->
                task.name.trim() to db.categoryDao().getCategoriesFromTask(task.id!!).map { db.categoryDao().getById(it).name }
            }
        }
        assertEquals(listOf("Call Anna" to listOf("work")), stored)
    }
}
