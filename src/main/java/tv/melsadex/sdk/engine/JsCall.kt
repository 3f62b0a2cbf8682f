/*
 * Sealed base for script text sent to the engine; evaluate treats each subclass differently.
 */
package tv.melsadex.sdk.engine

internal sealed class JsCall {
	abstract val stringJS: String
}
