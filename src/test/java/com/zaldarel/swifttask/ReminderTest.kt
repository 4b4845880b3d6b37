/*
 * Checks the daily reminder alarm end to end. Three tasks are stored through DataBuilder: two
 * recurring ones started three days ago and then marked done, and one pinned. The test schedules
 * the daily alarm, checks its trigger time and interval in the shadow AlarmManager, and fires its
 * PendingIntent. It then reads the recurring tasks back through TaskListFactory to check their
 * done state and date, and checks each task's notification and channel under its id.
 */
package com.zaldarel.swifttask

import android.app.AlarmManager
import android.app.NotificationManager
import com.zaldarel.swifttask.model.Task
import com.zaldarel.swifttask.model.TaskListFactory
import com.zaldarel.swifttask.model.builder.AlarmBuilder
import com.zaldarel.swifttask.model.builder.DataBuilder
import com.zaldarel.swifttask.model.builder.NotificationBuilder
import com.zaldarel.swifttask.model.database.AppDatabase
import com.zaldarel.swifttask.util.CatchwordIconizer
import com.zaldarel.swifttask.util.DateHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Date

/**
 * The daily alarm, fired as Android fires it, brings due recurring tasks back to today
 * and posts today's reminders and the pinned notifications.
 */
@RunWith(RobolectricTestRunner::class)
class ReminderTest {

    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun reset() = resetSingletons()

    /**
     * Counts calendar days back from today's midnight; daysAgo(3) is midnight three days before
     * today.
     */
    private fun daysAgo(days: Int) = DateHelper.add(DateHelper.todayMidnight().time, -days, Calendar.DATE)

    /** A recurring task started three days ago. */
    private fun recurring(name: String, intervalDays: Int) = Task(name).apply {
        timeCreated = daysAgo(3)
        dates.add(daysAgo(3))
        isRecurring = true
        intervalDay = intervalDays
    }

    @Test
    fun dailyAlarmBringsDueRecurringTasksBackAndPostsReminders() {
        val db = AppDatabase.createAndGetInstance(app)
        val builder = DataBuilder.createAndGetInstance(db, CatchwordIconizer.getSafeInstance(app), arrayOf("#F44336"))
        // The ids come back in creation order and are destructured as due, notDue and pinned.
        val (due, notDue, pinned) = inBackground {
            val ids = listOf(recurring("Water plants", 1), recurring("Clean windows", 5),
                Task("Call Anna").apply { timeCreated = Date(); isPinned = true })
                .map { builder.buildAndSaveDataFromObject(it) }
            // Both recurring tasks were done before today
            ids.take(2).forEach { db.taskDao().updateTaskDoneStatus(it, true) }
            ids
        }

        AlarmBuilder.scheduleDailyTaskReminderAlarm(app)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // The alarm first fires at the next midnight and repeats every INTERVAL_DAY.
        assertEquals(DateHelper.nextMidnight().timeInMillis, alarm.triggerAtTime)
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        // operation is the alarm's PendingIntent. Sending it delivers the broadcast as Android
        // would at the trigger time.
        alarm.operation!!.send()
        settle()

        // Started 3 days ago: every day is due again (today, open), every 5 days is not
        val factory = TaskListFactory(db)
        val stored = inBackground { listOf(due, notDue).map { factory.buildTaskFromId(it)!! } }
        // With an interval of 1 day and a start 3 days ago, the first task is due: it becomes open
        // with a single date of today's midnight. With an interval of 5 days, 3 is less than 5, so
        // the second task stays done with its date three days ago.
        assertEquals(listOf(false to DateHelper.todayMidnight().time, true to daysAgo(3)),
            stored.map { it.isDone to it.dates.single() })
        assertEquals(NotificationBuilder.REMINDERS_CHANNEL_ID, notifications.getNotification(due)?.channelId)
        assertNull(notifications.getNotification(notDue))
        // The pinned task has no recurrence, yet it still gets a notification on the pinned
        // channel.
        assertEquals(NotificationBuilder.PINNED_CHANNEL_ID, notifications.getNotification(pinned)?.channelId)
    }
}
