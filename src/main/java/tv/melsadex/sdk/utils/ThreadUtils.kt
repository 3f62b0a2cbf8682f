package tv.melsadex.sdk.utils

import android.os.Handler
import android.os.Looper

/**
 * Runs [block] at once when called on the main thread, else posts it to the main looper.
 */
internal fun runOnMainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        block()
    } else {
        Handler(Looper.getMainLooper()).post(block)
    }
}

internal object ThreadUtils {
    fun runOnMainThread(block: () -> Unit) = tv.melsadex.sdk.utils.runOnMainThread(block)
}
