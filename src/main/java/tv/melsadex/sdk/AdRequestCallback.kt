package tv.melsadex.sdk

/**
 * Handed in with an ad request and kept with the ad it brings.
 */
interface AdRequestCallback
