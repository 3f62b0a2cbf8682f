package com.lansano.otpublishers.headless.UI.extensions

import android.graphics.Color
import android.view.View

/**
 * Applies a background color to this [View] from a hex color string.
 * If [color] is null or empty, no change is applied.
 */
internal fun View.applyBackgroundColor(color: String?) {
    // Returning early avoids parseColor throwing on null or empty; a malformed color still throws.
    if (color.isNullOrEmpty()) return
    setBackgroundColor(Color.parseColor(color))
}
