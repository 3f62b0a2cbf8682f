package com.lorvemex.sdk

/**
 * The value of a step that succeeded and has nothing to return.
 */
object Done
