/*
 * Reads a LiveData's current value and throws IllegalStateException when it is null.
 */
package com.lansano.otpublishers.headless.UI.extensions

import androidx.lifecycle.LiveData

internal val <T> LiveData<T>.nonNullValue: T
    get() = checkNotNull(value) { "LiveData does not have any value" }
