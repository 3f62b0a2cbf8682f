package tv.melsadex.sdk.engine

import tv.melsadex.sdk.engine.bridges.BridgeInterface

/**
 * Runs adCore's JavaScript.
 */
internal interface JsEngine {
	fun destroy()

	fun addBridge(name: String, bridgeInterface: BridgeInterface)

	fun evaluateScript(script: String)

	suspend fun evaluate(jsCall: JsCall): String?

	fun evaluateInBackground(jsCall: JsCall)
}
