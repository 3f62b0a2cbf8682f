package com.lorvemex.sdk

/**
 * Marks code that native code or reflection reaches (hooks, the JS bridge), so it keeps its name.
 */
internal annotation class LorvemexAPIRuntime
