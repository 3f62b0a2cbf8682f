package tv.melsadex.sdk.utils.logger

import android.util.Log

/**
 * The SDK's log: logcat, every tag prefixed with "Melsadex/".
 */
internal object MelsadexLog {
    private const val PREFIX = "Melsadex/"

    fun v(tag: String, message: String) {
        Log.v(PREFIX + tag, message)
    }

    fun d(tag: String, message: String) {
        Log.d(PREFIX + tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(PREFIX + tag, message)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(PREFIX + tag, message, throwable)
    }
}
