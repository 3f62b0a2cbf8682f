package tv.melsadex.sdk.utils

import android.os.Handler
import android.os.Looper

/**
 * Runs [action] on the main thread [duration] ms after the last [trigger]; an earlier pending run
 * is dropped.
 */
internal class Debouncer(private val duration: Long, private val action: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private val task = Runnable { action() }

    fun trigger() {
        handler.removeCallbacks(task)
        handler.postDelayed(task, duration)
    }

    fun cancel() {
        handler.removeCallbacks(task)
    }
}
