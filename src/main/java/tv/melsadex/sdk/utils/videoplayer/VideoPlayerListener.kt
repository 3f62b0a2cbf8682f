package tv.melsadex.sdk.utils.videoplayer

/**
 * A player's events. Times are in ms; [onPlayerProgress] gives the played share in percent.
 */
internal interface VideoPlayerListener {
    fun onPlayerLoaded()

    fun onPlayerPrepared()

    fun onPlayerDuration(l: Long)

    fun onVideoSizeChanged(width: Int, height: Int, aspectRatio: Float)

    fun adPlayerViewAttached()

    fun onPlayerStarted()

    fun onPlayerPlaying()

    fun playerFirstFrameIsPlayed()

    fun onPlayerPaused()

    fun onPlayerMuted()

    fun onPlayerUnmuted()

    fun onBufferingStart()

    fun onBufferingEnd()

    fun onPlayerTimeUpdate(l: Long)

    fun onPlayerProgress(l: Long)

    fun onPlayerClicked()

    fun onPlayerCompleted()

    fun onPlayerStopped()

    fun onPlayerReleased()

    fun onPlayerError(event: VideoPlayerError)
}
