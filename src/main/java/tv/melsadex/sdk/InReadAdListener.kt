package tv.melsadex.sdk

import tv.melsadex.sdk.renderer.InReadAdView

/**
 * The publisher's side of an ad request. [adOpportunityTrackerView] comes first, on the main
 * thread; then either [onAdReceived] or [onFailToReceiveAd].
 */
interface InReadAdListener {
    /**
     * A view to place where the ad would show; it reports the ad opportunity once on screen.
     */
    fun adOpportunityTrackerView(view: AdOpportunityTrackerView)

    /**
     * [adInfo]: "placementId" and "adId" of the ad received.
     */
    fun onAdReceived(view: InReadAdView, adInfo: Map<String, String>)

    fun onFailToReceiveAd(message: String)
}
