package tv.melsadex.sdk.utils.webview

import android.webkit.WebViewClient

internal open class MelsadexWebViewClient : WebViewClient()
