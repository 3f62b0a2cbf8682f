package tv.melsadex.sdk.utils

import android.content.Context
import android.webkit.WebSettings

internal object UserAgentUtils {
    /**
     * The system WebView's user agent, with the SDK and the app that embeds it added.
     */
    fun buildUserAgent(context: Context): String =
        "${WebSettings.getDefaultUserAgent(context)} MelsadexSDK (${context.packageName})"
}
