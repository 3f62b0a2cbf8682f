package com.elvivo.nxd_app

import net.nativo.sdk.ntvcore.a

/**
 * The app's side of the Nativo section callbacks, as NativoCallbackAdapter forwards them.
 */
interface NativoAdListener {
    fun onLandingPagePush(sectionUrl: String?, campaignId: Int)

    fun onAdClick(sectionUrl: String?, adId: String?)

    fun onPrefetchSuccess(ad: a?, sectionUrl: String?)

    fun onPrefetchFailed(sectionUrl: String?)
}
