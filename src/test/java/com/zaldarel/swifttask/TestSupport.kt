package com.zaldarel.swifttask

import android.os.Looper
import com.zaldarel.swifttask.model.builder.DataBuilder
import com.zaldarel.swifttask.model.database.AppDatabase
import com.zaldarel.swifttask.util.CatchwordIconizer
import org.jetbrains.anko.BackgroundExecutor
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
 * Robolectric gives each test a new application, but the app's singletons outlive it: call this
 * after each test, so the next one opens its own database.
 */
fun resetSingletons() {
    settle()
    (field(AppDatabase::class.java).get(null) as AppDatabase?)?.close()
    listOf(AppDatabase::class.java, DataBuilder::class.java, CatchwordIconizer::class.java).forEach { field(it).set(null, null) }
    MainActivity.mThis = null
}

private fun field(owner: Class<*>) = owner.getDeclaredField("instance").apply { isAccessible = true }
