/*
 * Runs runnables on the Android main thread by posting them to a Handler bound to the main looper.
 * They run later, in posting order, and never inline with the caller.
 */
package com.lorvemex.sdk

import android.os.Handler
import android.os.Looper

internal object MainThreadExecutor {
    private val handler: Handler = Handler(Looper.getMainLooper())
    fun execute(action: Runnable) {
        handler.post(action)
    }
}
