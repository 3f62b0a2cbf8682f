/*
 * Script run as a plain statement, so evaluate doesn't assign its value to result.
 */
package tv.melsadex.sdk.engine

internal data class JsCommand(override val stringJS: String): JsCall()
