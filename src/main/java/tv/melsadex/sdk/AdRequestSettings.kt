package tv.melsadex.sdk

/**
 * The settings of one ad request; a request needs none beyond its placement's.
 */
class AdRequestSettings
