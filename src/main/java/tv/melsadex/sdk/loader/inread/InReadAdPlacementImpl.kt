/*
 * Requests an in-read ad for one placement index and delivers it to the listener as a bound view.
 * Each request first hands the listener an opportunity tracker view on the main thread. It then
 * launches a coroutine on the IO dispatcher that waits for the placement loader, loads the ad and
 * feeds the slot visibility into the tracker. On success the ad and its view are built on the main
 * thread; loader errors and thrown exceptions become onFailToReceiveAd calls, also on the main
 * thread.
 */
package tv.melsadex.sdk.loader.inread

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import tv.melsadex.sdk.AdOpportunityTrackerView
import tv.melsadex.sdk.AdPlacementSettings
import tv.melsadex.sdk.AdRequestCallback
import tv.melsadex.sdk.AdRequestSettings
import tv.melsadex.sdk.InReadAd.InReadAdCreator
import tv.melsadex.sdk.InReadAdListener
import tv.melsadex.sdk.InReadAdPlacement
import tv.melsadex.sdk.engine.bridges.Bridges
import tv.melsadex.sdk.loader.AdLoaderResult
import tv.melsadex.sdk.loader.BasePlacement
import tv.melsadex.sdk.renderer.InReadAdView
import tv.melsadex.sdk.utils.runOnMainThread
import tv.melsadex.sdk.utils.logger.MelsadexLog
import tv.melsadex.sdk.utils.sumologger.SumoLogger

/**
 * A [BasePlacement] that provides an [InReadAd] that will fill an [InReadAdView]
 */
internal class InReadAdPlacementImpl(private val placementIndex: Int, private val sumoLogger: SumoLogger?, context: Context, settings: AdPlacementSettings, bridges: Bridges) : BasePlacement(context, settings, bridges),
    InReadAdPlacement {
    /**
     * Delegates with a null callback, so no AdRequestCallback reaches the created ad.
     */
    override fun requestAd(adRequestSettings: AdRequestSettings, inReadAdListener: InReadAdListener) =
        requestAd(adRequestSettings, inReadAdListener, null)

    override fun requestAd(adRequestSettings: AdRequestSettings, inReadAdListener: InReadAdListener, adRequestCallback: AdRequestCallback?) {
        // The tracker is created before loading so the listener gets it whatever the outcome; its
        // pixels are filled once the loader result arrives.
        val opportunityTrackerView = AdOpportunityTrackerView(context)
        runOnMainThread { inReadAdListener.adOpportunityTrackerView(opportunityTrackerView) }
        // do ad request on IO dispatcher
        CoroutineScope(Dispatchers.IO).launch {
            try {
                MelsadexLog.d("InReadAdPlacement", "Waiting placement to be ready for ad request")
                // wait until we can make an ad request
                val placementLoader = awaitReady()
                // load ad for current placement
                MelsadexLog.d("InReadAdPlacement", "Request InRead Ad")
                val adFetcherResult = placementLoader.loadAd(placementIndex, settings, adRequestSettings)
                // Runs before the branch, for error and success results alike, so the tracker gets
                // the visibility flag even when no ad is shown.
                opportunityTrackerView.hydratePixels(adFetcherResult.adSlotVisible)
                when (adFetcherResult) {
                    is AdLoaderResult.AdLoaderError -> withContext(Dispatchers.Main) { inReadAdListener.onFailToReceiveAd(adFetcherResult.error) }
                    is AdLoaderResult.AdLoaderSuccess -> {
                        val inReadAd = InReadAdCreator.create(context, placementIndex, adFetcherResult.ad, settings, placementLoader.placementId, bridges, sumoLogger, inReadAdListener, adRequestCallback)
                        // build the ad view and return it to the provided adListener
                        withContext(Dispatchers.Main) {
                            val view = InReadAdView(context)
                            view.bind(inReadAd)
                            inReadAd.addFriendlyView(opportunityTrackerView)
                            inReadAd.attachView(view)

                            // The listener receives the view only after binding and attaching are
                            // done.
                            inReadAdListener.onAdReceived(view, inReadAd.adInfo)
                        }
                    }
                    else -> {
                    }
                }
            } catch (exception: Exception) {
                // Any exception, including one from awaitReady or from building the view, ends in
                // a generic failure message rather than the loader's error text.
                MelsadexLog.e("InReadAdPlacement", "No ad problem", exception)
                sumoLogger?.logError("InReadAdAvailableError", "InRead ad loading error", exception)
                withContext(Dispatchers.Main) { inReadAdListener.onFailToReceiveAd("inReadPlacement-internal-error") }
            }
        }
    }
}
