// Stand-in for Anko's background helpers (doAsync, uiThread, runOnUiThread), which no registry
// here serves: only the members this app calls.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * The receiver of a doAsync block. It holds the caller weakly, so uiThread skips a caller that is
 * gone.
 */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/**
 * The one background thread all doAsync blocks run on, one after another in the order given.
 */
object BackgroundExecutor {
    val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "anko-background").apply { isDaemon = true }
    }

    fun <T> submit(task: () -> T): Future<T> = executor.submit(Callable { task() })
}

/**
 * Runs the task off the main thread. A failure is printed and kept in the returned Future.
 */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return BackgroundExecutor.submit {
        try {
            context.task()
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            throw throwable
        }
    }
}

/**
 * Hands the caller of doAsync to f on the main thread; returns false if the caller is gone.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (isMainThread()) {
        f(ref)
    } else {
        Handler(Looper.getMainLooper()).post { f(ref) }
    }
    return true
}

/**
 * Runs f on the main thread: at once when already there, else posted to it.
 */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (isMainThread()) {
        f()
    } else {
        Handler(Looper.getMainLooper()).post { f() }
    }
}

private fun isMainThread() = Looper.getMainLooper().thread == Thread.currentThread()
