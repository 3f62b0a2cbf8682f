package tv.melsadex.sdk.renderer

import android.content.Context
import android.widget.FrameLayout
import tv.melsadex.sdk.InReadAd

/**
 * The view a publisher places in its content; the ad's creative renders into its [mediaView].
 */
class InReadAdView(context: Context) : FrameLayout(context) {

    internal val mediaView = MediaView(context)

    /**
     * The ad shown here; the view holds it for as long as the publisher holds the view.
     */
    var ad: InReadAd? = null
        private set

    init {
        addView(mediaView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun bind(inReadAd: InReadAd) {
        ad = inReadAd
    }
}
