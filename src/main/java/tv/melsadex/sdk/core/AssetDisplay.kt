package tv.melsadex.sdk.core

/**
 * How an asset shows: the visible share of its view in percent, and its size in dp.
 */
data class AssetDisplay(val visibility: Int, val width: Int, val height: Int)
