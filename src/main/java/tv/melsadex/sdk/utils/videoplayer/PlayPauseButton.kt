package tv.melsadex.sdk.utils.videoplayer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import tv.melsadex.sdk.android.R

/**
 * The play/pause overlay in the middle of the player: it reads "Pause" while playing, "Play" when not.
 */
@SuppressLint("ViewConstructor")
internal class PlayPauseButton(context: Context) : TextView(context) {

    init {
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        setBackgroundResource(R.drawable.melsadex_play_pause_background)
        setTextColor(Color.WHITE)
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        setPlaying(false)
    }

    fun setPlaying(playing: Boolean) {
        isActivated = playing
        setText(if (playing) R.string.melsadex_pause else R.string.melsadex_play)
    }
}
