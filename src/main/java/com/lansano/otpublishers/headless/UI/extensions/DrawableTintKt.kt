/*
 * Tints a drawable with a parsed color string, doing nothing below API 21, where setTint is
 * unavailable.
 */
package com.lansano.otpublishers.headless.UI.extensions

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build

fun Drawable.tintDrawable(color: String?) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        this.setTint(Color.parseColor(color))
    }
}
