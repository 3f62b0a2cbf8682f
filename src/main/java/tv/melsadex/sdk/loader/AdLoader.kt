package tv.melsadex.sdk.loader

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import tv.melsadex.sdk.AdPlacementSettings
import tv.melsadex.sdk.AdRequestSettings
import tv.melsadex.sdk.core.model.VideoAsset

/**
 * Asks the ad server of a placement for an ad: `GET <adServerUrl>?placementId=<id>&index=<index>`.
 * The answer is JSON: `adSlotVisible` (pixel URLs) and, when there is an ad, `ad` (a video asset).
 * Blocking; call it off the main thread.
 */
internal class AdLoader(val placementId: String) {

    fun loadAd(placementIndex: Int, settings: AdPlacementSettings, adRequestSettings: AdRequestSettings): AdLoaderResult {
        val query = "placementId=${URLEncoder.encode(placementId, "UTF-8")}&index=$placementIndex"
        val connection = URL("${settings.adServerUrl}?$query").openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return AdLoaderResult.AdLoaderError("inReadPlacement-http-${connection.responseCode}", emptyList())
            }
            val answer = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            val pixels = answer.optJSONArray("adSlotVisible")?.strings() ?: emptyList()
            val ad = answer.optJSONObject("ad") ?: return AdLoaderResult.AdLoaderError("inReadPlacement-no-fill", pixels)
            return AdLoaderResult.AdLoaderSuccess(videoAsset(ad), pixels)
        } finally {
            connection.disconnect()
        }
    }

    private fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }

    private fun videoAsset(json: JSONObject): VideoAsset {
        val settings = json.optJSONObject("settings") ?: JSONObject()
        val button = settings.optJSONObject("playPauseButton") ?: JSONObject()
        val endscreen = settings.optJSONObject("endscreen")?.let { end ->
            val callButton = end.optJSONObject("callButton")?.let {
                VideoAsset.Settings.CallButton(it.optString("label").ifEmpty { null }, it.optString("type").ifEmpty { null })
            }
            VideoAsset.Settings.EndscreenSettings(callButton, end.optString("replayLabel").ifEmpty { null })
        }
        return VideoAsset(
            json.getInt("id"),
            json.getString("url"),
            json.getString("mimeType"),
            json.optDouble("volume", 1.0).toFloat(),
            VideoAsset.Settings(
                settings.optBoolean("showProgressBar"),
                VideoAsset.Settings.PlayPauseButtonSettings(button.optBoolean("enabled"), button.optLong("displayTime")),
                endscreen
            )
        )
    }
}
