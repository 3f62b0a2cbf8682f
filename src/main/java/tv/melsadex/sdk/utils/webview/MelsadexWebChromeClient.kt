package tv.melsadex.sdk.utils.webview

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import tv.melsadex.sdk.utils.logger.MelsadexLog

/**
 * Passes the page's console lines to standard output, or to the SDK's log.
 */
internal class MelsadexWebChromeClient(private val usePrintLnForConsole: Boolean) : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        val line = "${consoleMessage.message()} (${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})"
        if (usePrintLnForConsole) println("JsConsole: $line") else MelsadexLog.d("JsConsole", line)
        return true
    }
}
