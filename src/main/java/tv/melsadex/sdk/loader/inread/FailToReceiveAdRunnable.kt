package tv.melsadex.sdk.loader.inread

import tv.melsadex.sdk.InReadAdListener

/**
 * [Runnable] that notifies the listener that no ad could be received.
 */
internal class FailToReceiveAdRunnable(
    private val listener: InReadAdListener,
    private val message: String
) : Runnable {
    /**
     * Runs on whatever thread executes the runnable; callers post it to the main looper.
     */
    override fun run() {
        listener.onFailToReceiveAd(message)
    }
}
