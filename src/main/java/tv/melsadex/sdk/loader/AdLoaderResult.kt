package tv.melsadex.sdk.loader

import tv.melsadex.sdk.core.model.VideoAsset

/**
 * The ad server's answer to an ad request. [adSlotVisible]: the pixel URLs to call once the ad
 * slot is on screen; they come with an ad and without one.
 */
internal sealed class AdLoaderResult(val adSlotVisible: List<String>) {
    class AdLoaderSuccess(val ad: VideoAsset, adSlotVisible: List<String>) : AdLoaderResult(adSlotVisible)

    class AdLoaderError(val error: String, adSlotVisible: List<String>) : AdLoaderResult(adSlotVisible)
}
