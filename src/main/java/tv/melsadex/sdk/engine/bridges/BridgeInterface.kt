package tv.melsadex.sdk.engine.bridges

/**
 * An object whose methods the JS side may call; added to a [tv.melsadex.sdk.engine.JsEngine] by name.
 */
internal interface BridgeInterface
