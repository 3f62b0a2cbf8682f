/*
 * Expression whose value evaluate assigns to result and returns.
 */
package tv.melsadex.sdk.engine

internal data class JsQuery(override val stringJS: String): JsCall()
