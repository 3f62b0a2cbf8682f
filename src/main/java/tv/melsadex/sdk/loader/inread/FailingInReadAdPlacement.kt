/*
 * Acts as an in-read placement that never loads an ad: every request logs a message and reports it
 * as a failure, posted to the main looper so the listener is called back later rather than inside
 * requestAd.
 */
package tv.melsadex.sdk.loader.inread

import android.os.Handler
import android.os.Looper

import tv.melsadex.sdk.AdRequestCallback
import tv.melsadex.sdk.AdRequestSettings
import tv.melsadex.sdk.InReadAdListener
import tv.melsadex.sdk.InReadAdPlacement
import tv.melsadex.sdk.utils.logger.MelsadexLog

internal class FailingInReadAdPlacement(
    private val placementId: String?
) : InReadAdPlacement {
    override fun requestAd(adRequestSettings: AdRequestSettings, inReadAdListener: InReadAdListener) =
        requestAd(adRequestSettings, inReadAdListener, null)

    override fun requestAd(adRequestSettings: AdRequestSettings, inReadAdListener: InReadAdListener, adRequestCallback: AdRequestCallback?) {
        // A null placementId yields "inReadPlacement-disabled"; an id of "abc" yields
        // "inReadPlacement-abc".
        val errorMessage = "inReadPlacement-${placementId ?: "disabled"}"
        MelsadexLog.d("AdPlacement", errorMessage)
        // The failure is reported asynchronously on the main thread
        Handler(Looper.getMainLooper()).post(FailToReceiveAdRunnable(inReadAdListener, errorMessage))
    }
}
