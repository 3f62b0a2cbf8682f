package tv.melsadex.sdk.engine.bridges

import tv.melsadex.sdk.engine.JsEngine

/**
 * A placement's link to adCore: the engine that runs it, with the named bridges adCore may call
 * added to it.
 */
internal class Bridges(val engine: JsEngine, bridges: Map<String, BridgeInterface> = emptyMap()) {
	init {
		bridges.forEach { (name, bridge) -> engine.addBridge(name, bridge) }
	}
}
