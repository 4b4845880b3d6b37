/*
 * Exercises the receivers behind the steady notification and behind pinned task notifications by
 * firing the PendingIntents those notifications carry, as the system would. Notifications are read
 * from the shadow NotificationManager: the steady one under NotificationBuilder.NOTIFICATION_ID
 * and a pinned one under its task's id. Stored tasks are read back from the database after each
 * step. reply fills in a RemoteInput result the way the system does. replyAndAutoPin turns
 * auto_pin on and reposts the steady notification before replying, so the new task arrives pinned.
 * Preferences written with commit() stay in force for the rest of the test.
 */
package com.zaldarel.swifttask

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import com.zaldarel.swifttask.model.builder.NotificationBuilder
import com.zaldarel.swifttask.model.database.AppDatabase
import com.zaldarel.swifttask.model.database.Task
import com.zaldarel.swifttask.receiver.CreateSteadyNotificationReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The steady notification's reply, and the Done action and dismissal of a pinned task's
 * notification, each delivered to its receiver through the notification's own PendingIntent.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationReceiversTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so the shadow manager is fetched again on every access rather than held
     * from construction.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun reset() = resetSingletons()

    @Test
    fun steadyNotificationReplyStoresTask() {
        // Broadcasting the explicit intent makes the receiver post the steady notification that
        // reply reads next.
        app.sendBroadcast(Intent(app, CreateSteadyNotificationReceiver::class.java))
        settle()

        reply("Buy milk #shopping")

        // The #shopping marker is not part of the stored name.
        assertEquals(listOf("Buy milk"), tasks().map { it.name })
        assertEquals(app.getString(R.string.saving_successful), ShadowToast.getTextOfLatestToast())
        assertNotNull(notifications.getNotification(NotificationBuilder.NOTIFICATION_ID))
    }

    @Test
    fun steadyNotificationIsPostedOnlyWhenEnabled() {
        // With steady_notification false, the same broadcast must post nothing under the steady
        // id.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("steady_notification", false).commit()
        app.sendBroadcast(Intent(app, CreateSteadyNotificationReceiver::class.java))
        settle()
        assertNull(notifications.getNotification(NotificationBuilder.NOTIFICATION_ID))
    }

    @Test
    fun pinnedNotificationDoneMarksTaskDone() {
        val task = replyAndAutoPin("Call Anna")

        // actions[0] is the Done action. It is sent without fill-in data, exactly as a tap on the
        // button would send it.
        pinnedNotification(task).actions[0].actionIntent.send()
        settle()

        val stored = tasks().single()
        assertTrue(stored.isDone)
        assertFalse(stored.isPinned)
        assertNull(notifications.getNotification(task.id!!))
        assertEquals(app.getString(R.string.done), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dismissingPinnedNotificationUnpinsTask() {
        val task = replyAndAutoPin("Call Anna")

        // The deleteIntent is what the system fires when the user swipes the notification away.
        pinnedNotification(task).deleteIntent.send()
        settle()

        val stored = tasks().single()
        assertFalse(stored.isPinned)
        assertFalse(stored.isDone)
    }

    @Test
    fun withTheAppOpenDoneAndDismissGoThroughThePresenter() {
        // The presenter is kept because the third task below is pinned through it directly.
        val presenter = startAsReturningUser().presenter
        val first = replyAndAutoPin("Call Anna")
        val second = replyAndAutoPin("Water plants")

        // Both intents are sent before a single settle, so the Done and the dismissal are handled
        // together while the app is open.
        pinnedNotification(first).actions[0].actionIntent.send()
        pinnedNotification(second).deleteIntent.send()
        settle()

        val stored = tasks().associateBy { it.id }
        assertTrue(stored[first.id]!!.isDone)
        assertNull(notifications.getNotification(first.id!!))
        assertFalse(stored[second.id]!!.isPinned)
        assertFalse(stored[second.id]!!.isDone)

        // A task whose reminder was posted before it was pinned is unpinned by the dismissal too
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_pin", false).commit()
        reply("Feed the cat")
        val thirdId = tasks().single { it.name == "Feed the cat" }.id!!
        // buildTaskFromId returns a nullable task, and the !! fails the test if the id is not
        // found.
        val third = inBackground { presenter.taskListFactory.buildTaskFromId(thirdId)!! }
        // The notification is posted on the reminders channel first, so a notification already
        // sits under the task's id before the pin.
        NotificationBuilder.buildAndPublishTaskNotification(app, third, NotificationBuilder.REMINDERS_CHANNEL_ID)
        presenter.onPinTaskStateChanged(third, true)
        settle()
        notifications.getNotification(third.id).deleteIntent.send()
        settle()
        assertFalse(tasks().single { it.id == third.id }.isPinned)
    }

    /**
     * Types the text into the steady notification's reply field and sends it, as the system does.
     */
    private fun reply(text: String) {
        // actions[0] of the steady notification is the reply action, the one that carries the
        // remoteInputs.
        val action = notifications.getNotification(NotificationBuilder.NOTIFICATION_ID).actions[0]
        val results = Bundle().apply { putCharSequence(NotificationBuilder.KEY_TEXT_INPUT, text) }
        val fillIn = Intent()
        // addResultsToIntent stores the results bundle, keyed by KEY_TEXT_INPUT, in fillIn.
        // send(app, 0, fillIn) then merges that into the PendingIntent's intent.
        RemoteInput.addResultsToIntent(action.remoteInputs, fillIn, results)
        action.actionIntent.send(app, 0, fillIn)
        settle()
    }

    /**
     * With auto pin on, a reply stores the task pinned and posts its pinned notification.
     */
    private fun replyAndAutoPin(text: String): Task {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_pin", true).commit()
        // The steady notification is posted again after the preference change, so the reply goes
        // through a freshly built notification.
        NotificationBuilder.buildAndPublishSteadyNotification(app)
        reply(text)
        // single fails unless exactly one stored task has that exact name.
        val task = tasks().single { it.name == text }
        assertTrue(task.isPinned)
        return task
    }

    private fun pinnedNotification(task: Task): Notification {
        val notification = notifications.getNotification(task.id!!)
        // Checking the channel shows that the notification under the task's id is the pinned one,
        // not a reminder.
        assertEquals(NotificationBuilder.PINNED_CHANNEL_ID, notification.channelId)
        return notification
    }

    private fun tasks(): List<Task> = inBackground { AppDatabase.createAndGetInstance(app).taskDao().getAll() }
}
