package tv.melsadex.sdk.core.components

import android.view.View
import tv.melsadex.sdk.renderer.ViewUtils
import tv.melsadex.sdk.utils.ThreadUtils
import tv.melsadex.sdk.utils.videoplayer.CreativeProgressListener

/**
 * Shows [view] during the first [displayTime] ms of playback and hides it after that and at the end.
 */
internal class TimedViewProgressListener(private val view: View, private val displayTime: Long) : CreativeProgressListener {

    override fun onProgress(l: Long) {
        ThreadUtils.runOnMainThread {
            if (l < displayTime) ViewUtils.show(view) else ViewUtils.hide(view)
        }
    }

    override fun onEnded() {
        ThreadUtils.runOnMainThread { ViewUtils.hide(view) }
    }
}
