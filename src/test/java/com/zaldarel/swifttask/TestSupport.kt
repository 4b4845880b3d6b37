package com.zaldarel.swifttask

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.LocationServices
import com.zaldarel.swifttask.model.builder.DataBuilder
import com.zaldarel.swifttask.model.database.AppDatabase
import com.zaldarel.swifttask.util.CatchwordIconizer
import org.jetbrains.anko.BackgroundExecutor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * Lets the background work (doAsync) and the main thread's posted work run to their end, in turns,
 * since each may hand new work to the other.
 */
fun settle() {
    repeat(6) {
        BackgroundExecutor.executor.submit {}.get(20, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * A returning user's start (no intro): MainActivity built with the given intent (by default its own),
 * its first work done.
 */
fun startAsReturningUser(intent: Intent? = null): MainActivity {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("first_start", false).commit()
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    settle()
    return activity
}

/** The user leaves the activity and comes back to it. */
fun leaveAndReturn(activity: MainActivity) {
    InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(activity); callActivityOnResume(activity) }
    settle()
}

/** Room refuses the main thread, so tests read and write on the app's background thread, as its doAsync jobs do. */
fun <T> inBackground(block: () -> T): T = BackgroundExecutor.submit(block).get(20, TimeUnit.SECONDS)

/**
 * Robolectric gives each test a new application, but the app's singletons, and the geofences its
 * places registered, outlive it: call this after each test, so the next one starts clean.
 */
fun resetSingletons() {
    settle()
    val app = RuntimeEnvironment.getApplication()
    LocationServices.getGeofencingClient(app).removeGeofences(GeofencingClient.registrations.keys.toList())
    (field(AppDatabase::class.java).get(null) as AppDatabase?)?.close()
    listOf(AppDatabase::class.java, DataBuilder::class.java, CatchwordIconizer::class.java).forEach { field(it).set(null, null) }
    MainActivity.mThis = null
}

private fun field(owner: Class<*>) = owner.getDeclaredField("instance").apply { isAccessible = true }
