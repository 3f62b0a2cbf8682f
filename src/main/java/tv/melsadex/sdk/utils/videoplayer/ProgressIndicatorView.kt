package tv.melsadex.sdk.utils.videoplayer

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * The bar along the bottom of the player: [setProgress] takes the played share in percent while
 * the bar runs; it stays full at the end.
 */
@SuppressLint("ViewConstructor")
internal class ProgressIndicatorView(context: Context) :
    ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal), CreativeProgressListener {

    private var running = true

    init {
        max = 100
        val height = (4 * resources.displayMetrics.density).toInt()
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM)
    }

    fun setProgress(l: Long) {
        if (running) progress = l.toInt()
    }

    fun startProgress() {
        running = true
    }

    fun stopProgress() {
        running = false
    }

    override fun onProgress(l: Long) = Unit

    override fun onEnded() {
        progress = max
    }
}
