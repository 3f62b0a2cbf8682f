package tv.melsadex.sdk.utils.videoplayer

/**
 * A media file to play; [aspectRatio] is width / height, 0 when unknown.
 */
internal data class MediaFile(val url: String, val mimeType: String, val aspectRatio: Float)
