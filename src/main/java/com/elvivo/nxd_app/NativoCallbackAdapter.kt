/*
 * Adapts the SDK listener interface h to a NativoAdListener, forwarding a, b, d and e to its named
 * methods; c is ignored, f always returns null, and the Int argument of d and e is dropped.
 */
package com.elvivo.nxd_app

import android.view.View
import net.nativo.sdk.ntvadtype.a
import net.nativo.sdk.ntvcore.h

class NativoCallbackAdapter(private val callback: NativoAdListener): h {
    override fun a(sectionUrl: String?, campaignId: Int) {
        callback.onLandingPagePush(sectionUrl, campaignId)
    }

    override fun b(sectionUrl: String?, adId: String?) {
        callback.onAdClick(sectionUrl, adId)
    }

    override fun c(view: View?, ad: a?, ad2: net.nativo.sdk.ntvcore.a?) {
    }

    override fun d(sectionUrl: String?, ad: net.nativo.sdk.ntvcore.a?, `object`: Int?) {
        callback.onPrefetchSuccess(ad, sectionUrl)
    }

    override fun e(sectionUrl: String?, `object`: Int?) {
        callback.onPrefetchFailed(sectionUrl)
    }

    override fun f(i: Int, b: net.nativo.sdk.ntvcore.a.b?): Class<*>? {
        return null
    }
}
