package com.zaldarel.swifttask

import android.os.Looper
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
