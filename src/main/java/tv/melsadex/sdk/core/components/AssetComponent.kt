package tv.melsadex.sdk.core.components

import android.view.View
import tv.melsadex.sdk.core.AdCoreInput
import tv.melsadex.sdk.core.model.VideoAsset
import tv.melsadex.sdk.renderer.MediaView

/**
 * Base of every asset renderer: its asset, and the view it renders into once attached.
 */
abstract class AssetComponent(val asset: VideoAsset, adCoreInput: AdCoreInput) {

    var view: View? = null
        private set

    /**
     * Only an attached component has a view whose visibility can be measured.
     */
    val shouldEvaluateVisibility: Boolean
        get() = view != null

    open fun attach(mediaView: MediaView) {
        view = mediaView
    }
}
