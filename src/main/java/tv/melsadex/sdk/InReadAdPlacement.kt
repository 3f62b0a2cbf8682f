package tv.melsadex.sdk

interface InReadAdPlacement {
    fun requestAd(adRequestSettings: AdRequestSettings, inReadAdListener: InReadAdListener)

    fun requestAd(adRequestSettings: AdRequestSettings, inReadAdListener: InReadAdListener, adRequestCallback: AdRequestCallback?)
}
