package tv.melsadex.sdk.utils.videoplayer

import android.content.Context
import tv.melsadex.sdk.renderer.MediaView

internal interface VideoPlayer {
    fun setUp()

    fun load()

    fun attachPlayerView(context: Context, mediaView: MediaView)

    fun isPlaying(): Boolean

    /** Stops and frees the player. */
    fun stop()

    /** Goes back to the start. */
    fun reset()

    fun pause()

    fun play()

    /** [volume] from 0 (muted) to 1, set at once when [fadeDuration] (ms) is 0. */
    fun setVolume(volume: Float, fadeDuration: Int)
}
