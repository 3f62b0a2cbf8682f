/*
 * Runs JavaScript in one WebView on the main thread for callers on any thread. Every WebView
 * access is posted to a main-looper Handler, so the init setup runs before any bridge or script
 * posted later. evaluate wraps the call in a try/catch that stores its value, or an error marker,
 * in result. It then suspends until the WebView's callback and resumes with null, the unquoted
 * string, or a RuntimeException. evaluateInBackground launches evaluate on an IO coroutine and
 * logs failures instead of throwing.
 */
package tv.melsadex.sdk.engine

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebSettings
import android.webkit.WebView
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONTokener
import tv.melsadex.sdk.engine.bridges.BridgeInterface
import tv.melsadex.sdk.utils.UserAgentUtils
import tv.melsadex.sdk.utils.logger.MelsadexLog
import tv.melsadex.sdk.utils.sumologger.SumoLogger
import tv.melsadex.sdk.utils.webview.MelsadexWebChromeClient
import tv.melsadex.sdk.utils.webview.MelsadexWebView
import tv.melsadex.sdk.utils.webview.MelsadexWebViewClient

@SuppressLint("SetJavaScriptEnabled")
internal class WebViewJsEngine(val context: Context, private val debugEnabled: Boolean): JsEngine {

	private lateinit var webView: MelsadexWebView
	private val handler = Handler(Looper.getMainLooper())

	/**
	 * webView stays uninitialized until this posted task runs, which is why destroy checks
	 * isInitialized.
	 */
	init {
		handler.post {
			webView = MelsadexWebView(context)

			webView.settings.javaScriptEnabled = true
			webView.settings.domStorageEnabled = true
			webView.settings.userAgentString = UserAgentUtils.buildUserAgent(context)
			webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
			}

			// One-shot client: once the first page finishes it is swapped for a plain
			// MelsadexWebViewClient.
			webView.webViewClient = object: MelsadexWebViewClient() {
				override fun onPageFinished(view: WebView, url: String) {
					webView.webViewClient = MelsadexWebViewClient()
				}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				WebView.setWebContentsDebuggingEnabled(debugEnabled)
			}

			webView.webChromeClient = MelsadexWebChromeClient(usePrintLnForConsole = true)
		}
	}

	override fun destroy() {
		handler.removeCallbacksAndMessages(null)
		if (::webView.isInitialized) {
			webView.release()
		}
	}

	@SuppressLint("JavascriptInterface")
	override fun addBridge(name: String, bridgeInterface: BridgeInterface) {
		handler.post {
			webView.addJavascriptInterface(bridgeInterface, name)
		}
	}

	override fun evaluateScript(script: String) {
		handler.post {
			webView.evaluateJavascript(script, null)
		}
	}

	override suspend fun evaluate(jsCall: JsCall): String? {
		val script = jsCall.stringJS
		// For a JsQuery of 1+1, this gives var result = undefined; try { result = 1+1 } catch (e)
		// {...} result; and the trailing result expression is what the WebView reports.
		val scriptContent =
			("var result = undefined;\n" +
				"            try { ${
					when (jsCall) {
						is JsCommand -> jsCall.stringJS
						is JsQuery -> "result = ${jsCall.stringJS}"
					}
				} } catch (e) { result = \"JSEngineException: \" + e }\n" +
				"            result;\n" +
				"            ").trimIndent()
		// Scripts starting with logger. or naming either of these two functions log at verbose,
		// and all others at debug.
		if (script.startsWith("logger.") || script.contains("notifyAssetsDisplayChanged") || script.contains("AdVideoProgress")) {
			MelsadexLog.v("JsEngine", "---->$script")
		} else {
			MelsadexLog.d("JsEngine", "---->$script")
		}

		return suspendCancellableCoroutine { continuation ->
			handler.post(JsEvaluationTask(scriptContent, continuation, this, jsCall))
		}
	}

	private class JsEvaluationTask(
		private val script: String,
		private val continuation: Continuation<String?>,
		private val engine: WebViewJsEngine,
		private val jsCall: JsCall
	): Runnable {
		override fun run() {
			// The WebView reports the value as JSON text, so null arrives as the word null and
			// strings arrive quoted; a null callback value also resumes with null.
			engine.webView.evaluateJavascript(script) { result ->
				result?.let {
					if (result == "null") {
						continuation.resume(null)
					} else {
						val unquoted = engine.unquoteString(result)
						// The catch marker becomes an exception naming the call; for example,
						// JSEngineException: ReferenceError: x is not defined yields the message
						// ReferenceError: x is not defined.
						if (unquoted.startsWith("JSEngineException: ")) {
							val message = unquoted.substringAfter("JSEngineException: ")
							continuation.resumeWithException(
								RuntimeException("Error during execution of $jsCall: \"$message\"")
							)
						} else {
							continuation.resume(unquoted)
						}
					}
				} ?: continuation.resume(null)
			}
		}
	}

	/**
	 * Example: `"say \"hi\""` becomes `say "hi"`; all JSON escape sequences are unescaped, and unquoted
	 * values pass through unchanged.
	 */
	private fun unquoteString(string: String): String {
		// webview needs to do so to unquote string
		if (string[0] == '"' && string[string.lastIndex] == '"') {
			// A quoted result is a JSON string, so JSONTokener decodes its escapes, while numbers,
			// booleans and objects come back as raw JSON text.
			return JSONTokener(string).nextValue() as String
		}

		return string
	}

	override fun evaluateInBackground(jsCall: JsCall) {
		// Each call uses a fresh scope, and the IO thread is not held while evaluate waits for the
		// main thread.
		val scope = CoroutineScope(Dispatchers.IO)
		scope.launch {
			try {
				evaluate(jsCall)
			} catch (e: Exception) {
				MelsadexLog.e("JsEngine", "Failed js evaluation of $jsCall: ${e.message}")
				val sumoLogger = SumoLogger.getInstance()
				sumoLogger?.logError("JsEngine.evaluate", "Failed js evaluation of $jsCall: ${e.message}")
			}
		}
	}
}
