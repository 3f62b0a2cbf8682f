package tv.melsadex.sdk

import android.content.Context
import android.view.View
import tv.melsadex.sdk.core.AdCoreInput
import tv.melsadex.sdk.core.components.player.VideoPlayerComponent
import tv.melsadex.sdk.core.model.VideoAsset
import tv.melsadex.sdk.engine.bridges.Bridges
import tv.melsadex.sdk.renderer.InReadAdView
import tv.melsadex.sdk.utils.sumologger.SumoLogger

/**
 * An in-read video ad: its asset plays in the view it is attached to, reporting to adCore.
 */
class InReadAd internal constructor(
    private val context: Context,
    private val asset: VideoAsset,
    private val adCoreInput: AdCoreInput,
    val adInfo: Map<String, String>
) {
    private var player: VideoPlayerComponent? = null

    /**
     * A view over or beside the ad that belongs to it and does not count as covering it.
     */
    fun addFriendlyView(view: View) {
        adCoreInput.friendlyViews.add(view)
    }

    /**
     * Builds the asset's player in [view]; call on the main thread.
     */
    fun attachView(view: InReadAdView) {
        player = VideoPlayerComponent(asset, adCoreInput, context).also { it.attachMediaView(view.mediaView) }
    }

    internal object InReadAdCreator {
        fun create(
            context: Context,
            placementIndex: Int,
            ad: VideoAsset,
            settings: AdPlacementSettings,
            placementId: String,
            bridges: Bridges,
            sumoLogger: SumoLogger?,
            listener: InReadAdListener,
            adRequestCallback: AdRequestCallback?
        ): InReadAd {
            val adInfo = mapOf("placementId" to placementId, "adId" to ad.id.toString())
            return InReadAd(context, ad, AdCoreInput(bridges.engine), adInfo)
        }
    }
}
