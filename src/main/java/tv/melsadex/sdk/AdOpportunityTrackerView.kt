package tv.melsadex.sdk

import android.content.Context
import android.view.View
import java.net.HttpURLConnection
import java.net.URL
import tv.melsadex.sdk.utils.logger.MelsadexLog

/**
 * A one-pixel view the publisher places where the ad would show. Once it is attached to a window
 * it calls each of its pixel URLs once, off the main thread: the ad opportunity was on screen.
 */
class AdOpportunityTrackerView(context: Context) : View(context) {

    init {
        minimumWidth = 1
        minimumHeight = 1
    }

    /**
     * [pixels] are called when the view is attached (at once if it is already).
     */
    fun hydratePixels(pixels: List<String>) {
        post { Thread { pixels.forEach(::callPixel) }.start() }
    }

    private fun callPixel(pixel: String) {
        try {
            val connection = URL(pixel).openConnection() as HttpURLConnection
            try {
                connection.responseCode
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            MelsadexLog.w("AdOpportunityTracker", "Pixel $pixel failed: ${e.message}")
        }
    }
}
