/*
 * Base class for player components that binds one video asset to a media view and fans progress
 * and end events out to registered listeners. A subclass supplies the player surface through
 * initMediaView. attachMediaView is the only caller of initMediaView shown here, and it runs only
 * after the view has been emptied. An override of attachMediaView that calls super first can then
 * add overlays on top of what initMediaView put in place.
 */
package tv.melsadex.sdk.core.components.player

import android.content.Context

import tv.melsadex.sdk.core.components.AssetComponent
import tv.melsadex.sdk.core.model.VideoAsset
import tv.melsadex.sdk.renderer.MediaView
import tv.melsadex.sdk.utils.videoplayer.CreativeProgressListener

internal abstract class AbstractPlayerComponent(
    protected val videoAsset: VideoAsset,
    protected val adCoreInput: tv.melsadex.sdk.core.AdCoreInput,
    protected val context: Context
) : AssetComponent(videoAsset, adCoreInput) {

    /**
     * Listeners are notified in the order they were added. Adding the same listener twice notifies
     * it twice, and no method removes one.
     */
    private val progressListeners = mutableListOf<CreativeProgressListener>()

    open fun attachMediaView(mediaView: MediaView) {
        super.attach(mediaView)
        // Emptying the view first means only initMediaView and anything added by an override
        // afterwards end up in it.
        mediaView.removeAllViews()
        initMediaView(mediaView)
    }

    protected abstract fun initMediaView(mediaView: MediaView)

    abstract fun stopPlayback()

    fun getVolume() = videoAsset.volume

    fun addProgressListener(creativeProgressListener: CreativeProgressListener) {
        this.progressListeners.add(creativeProgressListener)
    }

    fun notifyEnded() {
        progressListeners.forEach { listener -> listener.onEnded() }
    }

    /**
     * The same value goes unchanged to every listener.
     */
    fun notifyProgress(l: Long) {
        progressListeners.forEach { listener -> listener.onProgress(l) }
    }
}
