/*
 * Connects a VideoPlayerImpl for one video asset to the ad core. Player callbacks become
 * AdCoreInput notifications, and PlayerControl commands such as play, pause, mute and reset go
 * straight to the player. Depending on the asset settings it also builds a progress bar, a
 * play/pause button and an endscreen, registers each as a progress listener, and lays them over
 * the player view on attach. A tap on the play/pause button does not drive the player itself.
 * Instead it asks the ad core to play or pause, and the button's look then follows the player's
 * playing and paused callbacks.
 */
package tv.melsadex.sdk.core.components.player

import android.content.Context
import android.os.Handler
import android.os.Looper

import tv.melsadex.sdk.core.components.TimedViewProgressListener
import tv.melsadex.sdk.core.model.VideoAsset
import tv.melsadex.sdk.engine.bridges.PlayerBridge
import tv.melsadex.sdk.renderer.MediaView
import tv.melsadex.sdk.utils.logger.MelsadexLog
import tv.melsadex.sdk.utils.videoplayer.MediaFile
import tv.melsadex.sdk.utils.videoplayer.PlayPauseButton
import tv.melsadex.sdk.utils.videoplayer.ProgressIndicatorView
import tv.melsadex.sdk.utils.videoplayer.VideoPlayer
import tv.melsadex.sdk.utils.videoplayer.VideoPlayerError
import tv.melsadex.sdk.utils.videoplayer.VideoPlayerImpl
import tv.melsadex.sdk.utils.videoplayer.VideoPlayerListener

internal class VideoPlayerComponent(
    videoAsset: VideoAsset,
    adCoreInput: tv.melsadex.sdk.core.AdCoreInput,
    context: Context
) : AbstractPlayerComponent(videoAsset, adCoreInput, context), VideoPlayerListener, PlayerBridge.PlayerControl {

    /**
     * Each overlay is null when its setting is off. Every later use goes through a safe call, so
     * absent overlays are silently skipped.
     */
    private val progressIndicator = if (videoAsset.settings.showProgressBar) ProgressIndicatorView(context) else null
    private val playPauseButton = if (videoAsset.settings.playPauseButton.enabled) PlayPauseButton(context) else null
    private val endscreenView = videoAsset.settings.endscreen?.let {
        EndscreenView(context, null, 0, it, AdCoreEndscreenListener(adCoreInput))
    }

    private val player: VideoPlayer = VideoPlayerImpl(
        context,
        MediaFile(
            videoAsset.url,
            videoAsset.mimeType,
            0f
        ),
        this,
        true
    ).apply {
        // setUp and load are posted to a later turn of the main looper. When the component is
        // built on the main thread, they therefore run only after this constructor, including the
        // init block below, has finished.
        Handler(Looper.getMainLooper()).post {
            setUp()
            load()
        }
    }

    init {
        val playPauseDisplayTime = videoAsset.settings.playPauseButton.displayTime
        playPauseButton?.let {
            // The button is registered through a TimedViewProgressListener that wraps it with the
            // configured display time, not as a listener itself.
            addProgressListener(TimedViewProgressListener(it, playPauseDisplayTime))
        }
        progressIndicator?.let {
            addProgressListener(it)
        }
        endscreenView?.let {
            addProgressListener(it)
        }

        // Tapping the button routes through togglePlayPause, which goes via the ad core rather
        // than calling the player directly.
        playPauseButton?.setOnClickListener { togglePlayPause() }
    }

    override fun onPlayerCompleted() {
        adCoreInput.notifyPlayerCompleted()
    }

    override fun onVideoSizeChanged(width: Int, height: Int, aspectRatio: Float) {
        adCoreInput.notifyVideoSizeChanged(width, height)
    }

    override fun onBufferingStart() {
        adCoreInput.notifyBufferingStart()
    }

    override fun onPlayerPlaying() {
        // The button state is set from the player's own callback, so it shows what actually
        // happened, not what was tapped.
        playPauseButton?.setPlaying(true)
        adCoreInput.notifyPlayerPlaying()
    }

    override fun adPlayerViewAttached() {
        MelsadexLog.w("VideoPlayerComponent", "adPlayerViewAttached no implementation")
    }

    override fun onPlayerStopped() {}

    override fun onPlayerLoaded() {
        adCoreInput.notifyPlayerLoaded(videoAsset.id)
    }

    override fun playerFirstFrameIsPlayed() {
        MelsadexLog.w("VideoPlayerComponent", "playerFirstFrameIsPlayed no implementation with adCore")
    }

    override fun onBufferingEnd() {
        adCoreInput.notifyBufferingEnd()
    }

    override fun onPlayerMuted() {
        adCoreInput.notifyPlayerMuted()
    }

    override fun onPlayerPaused() {
        playPauseButton?.setPlaying(false)
        adCoreInput.notifyPlayerPaused()
    }

    override fun onPlayerUnmuted() {
        adCoreInput.notifyPlayerUnmuted()
    }

    override fun onPlayerStarted() {
        adCoreInput.notifyPlayerStarted()
    }

    override fun onPlayerPrepared() {
        // Passes this component, which also implements PlayerBridge.PlayerControl, so the ad core
        // receives an object it can issue play, pause and mute calls on.
        adCoreInput.notifyPlayerPrepared(this@VideoPlayerComponent)
    }

    override fun onPlayerClicked() {
        adCoreInput.notifyPlayerClicked()
    }

    override fun onPlayerError(event: VideoPlayerError) {
        // Only the error type's code and enum name are forwarded.
        adCoreInput.notifyPlayerError(event.type.code, event.type.name)
    }

    override fun onPlayerTimeUpdate(l: Long) {
        adCoreInput.notifyPlayerTimeUpdate(l)
    }

    override fun onPlayerDuration(l: Long) {
        adCoreInput.notifyPlayerDuration(l)
    }

    /**
     * Player progress only moves the progress bar here. It does not call notifyProgress, so the
     * other registered progress listeners are not fed from this callback.
     */
    override fun onPlayerProgress(l: Long) {
        progressIndicator?.setProgress(l)
    }

    override fun stopPlayback() {
        player.stop()
    }

    override fun reset() {
        player.reset()
    }

    override fun pause() {
        player.pause()
    }

    override fun play() {
        player.play()
    }

    /**
     * Mute sets the volume to 0 and unmute sets it to 1, with the same second argument of 0 in
     * both calls.
     */
    override fun mute() {
        player.setVolume(0f, 0)
    }

    override fun unmute() {
        player.setVolume(1f, 0)
    }

    /**
     * Does nothing when the progress bar is disabled in the settings.
     */
    fun setProgressRunning(running: Boolean) {
        if (running) {
            progressIndicator?.startProgress()
        } else progressIndicator?.stopProgress()
    }

    override fun onPlayerReleased() {}

    /**
     * The overlays are added after super has emptied the view and attached the player. They follow
     * the player view in child order: progress bar, then play/pause button, then endscreen.
     */
    override fun attachMediaView(mediaView: MediaView) {
        super.attachMediaView(mediaView)
        progressIndicator?.let { mediaView.addView(it) }
        playPauseButton?.let { mediaView.addView(it) }
        endscreenView?.let { mediaView.addView(it) }
    }

    override fun initMediaView(mediaView: MediaView) {
        player.attachPlayerView(context, mediaView)
        adCoreInput.registerMediaView(mediaView, null)
    }

    // region Touch Input
    private fun togglePlayPause() {
        // The choice between pause and play depends on the player's state at the moment of the
        // tap.
        if (player.isPlaying()) adCoreInput.requestPause()
        else adCoreInput.requestPlay()
    }
    // endregion
}
