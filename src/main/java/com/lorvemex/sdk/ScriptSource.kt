/*
 * Either a script URL (nullable) with a cached flag, or the NoScriptSource marker.
 */
package com.lorvemex.sdk

import java.net.URL

internal sealed class ScriptSource {
    internal class UrlScriptSource(val url: URL?, val isCached: Boolean) : ScriptSource()
    internal object NoScriptSource : ScriptSource()
}
