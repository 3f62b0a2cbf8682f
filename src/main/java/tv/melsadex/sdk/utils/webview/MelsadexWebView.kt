package tv.melsadex.sdk.utils.webview

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.WebView

internal class MelsadexWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    /**
     * Takes the view out of its parent, stops it and frees it; it is not used after this.
     */
    fun release() {
        (parent as? ViewGroup)?.removeView(this)
        stopLoading()
        destroy()
    }
}
