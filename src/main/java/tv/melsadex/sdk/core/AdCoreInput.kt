package tv.melsadex.sdk.core

import android.view.View
import com.squareup.moshi.Moshi
import tv.melsadex.sdk.core.components.player.PlayerError
import tv.melsadex.sdk.core.components.player.VideoPlayerComponent
import tv.melsadex.sdk.engine.JsCommand
import tv.melsadex.sdk.engine.JsEngine
import tv.melsadex.sdk.renderer.MediaView

/**
 * The native side of adCore. Each player and endscreen event goes to the JS adCore in [engine] as
 * `adCore.<event>(<arguments>)`. The prepared player gets adCore's answers: a play or pause request
 * is granted, a replay restarts it, and its progress listeners follow the playback time and end.
 */
class AdCoreInput internal constructor(private val engine: JsEngine) {

    private var player: VideoPlayerComponent? = null
    private val errorAdapter = Moshi.Builder().build().adapter(PlayerError::class.java)

    /**
     * The media view adCore measures, and the views over it that do not count as covering it.
     */
    internal var mediaView: MediaView? = null
        private set
    internal val friendlyViews = mutableListOf<View>()

    fun registerMediaView(mediaView: MediaView, friendlyViews: List<View>?) {
        this.mediaView = mediaView
        friendlyViews?.let { this.friendlyViews.addAll(it) }
    }

    internal fun notifyPlayerPrepared(player: VideoPlayerComponent) {
        this.player = player
        send("notifyPlayerPrepared()")
    }

    fun notifyPlayerLoaded(assetId: Int) = send("notifyPlayerLoaded($assetId)")

    fun notifyPlayerDuration(duration: Long) = send("notifyPlayerDuration($duration)")

    fun notifyVideoSizeChanged(width: Int, height: Int) = send("notifyVideoSizeChanged($width, $height)")

    fun notifyPlayerStarted() = send("notifyPlayerStarted()")

    fun notifyPlayerPlaying() = send("notifyPlayerPlaying()")

    fun notifyPlayerPaused() = send("notifyPlayerPaused()")

    fun notifyPlayerMuted() = send("notifyPlayerMuted()")

    fun notifyPlayerUnmuted() = send("notifyPlayerUnmuted()")

    fun notifyBufferingStart() = send("notifyBufferingStart()")

    fun notifyBufferingEnd() = send("notifyBufferingEnd()")

    fun notifyPlayerClicked() = send("notifyPlayerClicked()")

    fun notifyPlayerTimeUpdate(position: Long) {
        send("notifyPlayerTimeUpdate($position)")
        player?.notifyProgress(position)
    }

    fun notifyPlayerCompleted() {
        send("notifyPlayerCompleted()")
        player?.notifyEnded()
    }

    /**
     * The error goes to adCore as the JSON of a [PlayerError].
     */
    fun notifyPlayerError(code: Int, name: String) = send("notifyPlayerError(${errorAdapter.toJson(PlayerError(code, name))})")

    fun notifyReplayClicked() {
        send("notifyReplayClicked()")
        player?.let {
            it.reset()
            it.play()
        }
    }

    fun notifyCallButtonClicked() {
        send("notifyCallButtonClicked()")
    }

    fun requestPlay() {
        player?.play()
    }

    fun requestPause() {
        player?.pause()
    }

    private fun send(call: String) {
        engine.evaluateInBackground(JsCommand("adCore.$call"))
    }
}
