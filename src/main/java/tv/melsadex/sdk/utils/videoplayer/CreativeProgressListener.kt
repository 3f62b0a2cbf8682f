package tv.melsadex.sdk.utils.videoplayer

/**
 * Follows a creative's playback: [onProgress] with the position in ms, [onEnded] at its end.
 */
internal interface CreativeProgressListener {
    fun onProgress(l: Long)

    fun onEnded()
}
