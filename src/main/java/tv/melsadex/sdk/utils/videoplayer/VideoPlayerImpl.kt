package tv.melsadex.sdk.utils.videoplayer

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import java.io.IOException
import tv.melsadex.sdk.renderer.MediaView

/**
 * Plays a [MediaFile] with Android's MediaPlayer on a SurfaceView, and reports to [listener] on the
 * main thread. With [autoPlay] it starts once prepared.
 */
internal class VideoPlayerImpl(
    private val context: Context,
    private val mediaFile: MediaFile,
    private val listener: VideoPlayerListener,
    autoPlay: Boolean
) : VideoPlayer {

    private val handler = Handler(Looper.getMainLooper())
    private var mediaPlayer: MediaPlayer? = null
    private var prepared = false
    private var started = false
    private var playWhenPrepared = autoPlay

    /**
     * Reports the position every [PROGRESS_INTERVAL] ms while playing.
     */
    private val progressTask = object : Runnable {
        override fun run() {
            val player = mediaPlayer ?: return
            if (player.isPlaying) {
                reportProgress(player)
                handler.postDelayed(this, PROGRESS_INTERVAL)
            }
        }
    }

    override fun setUp() {
        mediaPlayer = MediaPlayer().apply {
            setOnPreparedListener { onPrepared(it) }
            setOnCompletionListener {
                handler.removeCallbacks(progressTask)
                reportProgress(it)
                listener.onPlayerCompleted()
            }
            setOnErrorListener { _, what, extra ->
                handler.removeCallbacks(progressTask)
                listener.onPlayerError(VideoPlayerError(VideoPlayerError.Type.of(what, extra)))
                true
            }
            setOnInfoListener { _, what, _ ->
                when (what) {
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> listener.onBufferingStart()
                    MediaPlayer.MEDIA_INFO_BUFFERING_END -> listener.onBufferingEnd()
                    MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> listener.playerFirstFrameIsPlayed()
                }
                false
            }
            setOnVideoSizeChangedListener { _, width, height ->
                if (width > 0 && height > 0) listener.onVideoSizeChanged(width, height, width.toFloat() / height)
            }
        }
    }

    override fun load() {
        val player = mediaPlayer ?: return
        try {
            player.setDataSource(context, Uri.parse(mediaFile.url))
            player.prepareAsync()
            listener.onPlayerLoaded()
        } catch (e: IOException) {
            listener.onPlayerError(VideoPlayerError(VideoPlayerError.Type.IO))
        } catch (e: IllegalArgumentException) {
            listener.onPlayerError(VideoPlayerError(VideoPlayerError.Type.UNSUPPORTED))
        }
    }

    private fun onPrepared(player: MediaPlayer) {
        prepared = true
        listener.onPlayerPrepared()
        listener.onPlayerDuration(player.duration.toLong())
        if (playWhenPrepared) play()
    }

    override fun attachPlayerView(context: Context, mediaView: MediaView) {
        val surfaceView = SurfaceView(context)
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                mediaPlayer?.setDisplay(holder)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                mediaPlayer?.setDisplay(null)
            }
        })
        surfaceView.setOnClickListener { listener.onPlayerClicked() }
        mediaView.addView(surfaceView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        listener.adPlayerViewAttached()
    }

    override fun isPlaying(): Boolean = mediaPlayer?.isPlaying == true

    /**
     * Before the player is prepared, a play waits for it.
     */
    override fun play() {
        val player = mediaPlayer ?: return
        if (!prepared) {
            playWhenPrepared = true
            return
        }
        if (player.isPlaying) return
        player.start()
        if (!started) {
            started = true
            listener.onPlayerStarted()
        }
        listener.onPlayerPlaying()
        handler.removeCallbacks(progressTask)
        handler.post(progressTask)
    }

    override fun pause() {
        playWhenPrepared = false
        val player = mediaPlayer ?: return
        if (!player.isPlaying) return
        player.pause()
        handler.removeCallbacks(progressTask)
        listener.onPlayerPaused()
    }

    override fun reset() {
        val player = mediaPlayer ?: return
        if (prepared) player.seekTo(0)
    }

    override fun stop() {
        val player = mediaPlayer ?: return
        handler.removeCallbacks(progressTask)
        if (prepared) player.stop()
        listener.onPlayerStopped()
        player.release()
        mediaPlayer = null
        prepared = false
        listener.onPlayerReleased()
    }

    override fun setVolume(volume: Float, fadeDuration: Int) {
        val player = mediaPlayer ?: return
        player.setVolume(volume, volume)
        if (volume == 0f) listener.onPlayerMuted() else listener.onPlayerUnmuted()
    }

    private fun reportProgress(player: MediaPlayer) {
        val position = player.currentPosition.toLong()
        val duration = player.duration.toLong()
        listener.onPlayerTimeUpdate(position)
        listener.onPlayerProgress(if (duration > 0) position * 100 / duration else 0)
    }

    private companion object {
        const val PROGRESS_INTERVAL = 250L
    }
}
