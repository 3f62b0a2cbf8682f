/*
 * Each call builds a new WebViewJsEngine with the given debug flag.
 */
package tv.melsadex.sdk.engine

import android.content.Context

internal object JsEngineFactory {
	fun createEngine(context: Context, debugEnabled: Boolean): JsEngine {
		return WebViewJsEngine(context, debugEnabled)
	}
}
