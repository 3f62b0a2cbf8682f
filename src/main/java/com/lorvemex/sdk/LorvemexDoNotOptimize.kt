package com.lorvemex.sdk

/**
 * Marks a hook body that must stay as written: native code swaps it in for the original method.
 */
internal annotation class LorvemexDoNotOptimize
