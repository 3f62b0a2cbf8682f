package tv.melsadex.sdk.engine

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.webkit.ValueCallback
import tv.melsadex.sdk.utils.ThreadUtils
import tv.melsadex.sdk.utils.logger.MelsadexLog
import tv.melsadex.sdk.utils.webview.MelsadexWebView

@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class DeferredWebViewLoader(private val context: Context) {
	private var webView: MelsadexWebView? = null
	private val handler = Handler()
	/**
	 * Releasing here means the next evaluate builds a fresh WebView.
	 */
	private val timeoutTask = Runnable {
		webView?.release()
		webView = null
	}

	companion object ScriptTagStripper {
		// Strips `<script>` and `</script>` tags (even with attributes and spaces) from the start
		// and end of the JS candidate.
		fun stripScriptTags(js: String): String {
			// Regex can be generalized for other tags by replacing `script` with the wanted tag.
			val regex = Regex(
				"^\\s*<\\s*/?(?i)(script)[^>]*>\\s*|\\s*<\\s*/?(?i)(script)[^>]*>\\s*$"
			)
			// Example: `<script type="x"> go() </script>` becomes `go()`; tags in the middle stay.
			return regex.replace(js, "")
		}
	}

	private fun initWebView() {
		ThreadUtils.runOnMainThread {
			// A WebView being created must not be released by an earlier pending timeout.
			handler.removeCallbacks(timeoutTask)

			this.webView = MelsadexWebView(context, null, 0)
			this.webView?.settings?.javaScriptEnabled = true
		}
	}

	private fun scheduleTimeout() {
		val destroyAfter: Long = 5_000 // 5 seconds
		// The view is released 5 s after this evaluate unless a new one is created first.
		handler.postDelayed(timeoutTask, destroyAfter)
	}

	private object JsTrackerCallback: ValueCallback<String> {
		override fun onReceiveValue(value: String?) {
			MelsadexLog.d("AdCore", "Js Tracker added: $value")
		}
	}

	fun evaluate(js: String, userAgent: String) {
		if (webView === null) {
			initWebView()
		}

		ThreadUtils.runOnMainThread {
			this.webView?.settings?.userAgentString = userAgent

			val scriptStripped = stripScriptTags(js)

			webView?.evaluateJavascript(scriptStripped, JsTrackerCallback)
			scheduleTimeout()
		}
	}
}
