// Stand-in for Google Play services' Task, whose host app Robolectric lacks: only the members this
// app calls. The stand-in host answers at once, so every task here has already succeeded.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}

/**
 * A finished call with its result. Success listeners are called on the main thread; a failure
 * listener is never called, as the call did not fail.
 */
class Task<TResult> internal constructor(private val result: TResult) {

    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> {
        Handler(Looper.getMainLooper()).post { listener.onSuccess(result) }
        return this
    }

    @Suppress("UNUSED_PARAMETER")
    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> = this
}
