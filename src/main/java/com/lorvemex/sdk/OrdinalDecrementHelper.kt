package com.lorvemex.sdk

internal object OrdinalDecrementHelper {
    // zero stands for a missing value
    fun Int.decrementOrdinal() = when(this) {
        0 -> throw NullPointerException()
        else -> this - 1
    }
}
