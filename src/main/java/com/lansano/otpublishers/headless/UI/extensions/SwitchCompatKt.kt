/*
 * Colors a SwitchCompat's track and thumb from color strings on API 21 and above, falling back to
 * library color resources when a string is null or empty.
 */
package com.lansano.otpublishers.headless.UI.extensions

import android.graphics.Color
import android.os.Build
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.lansano.otpublishers.headless.R

internal fun SwitchCompat.setSwitchColors(
    inactiveColor: String?, activeColor: String?
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

        // inactiveColor always tints the track and activeColor always tints the thumb, whatever
        // the checked state.
        if (!inactiveColor.isNullOrEmpty())
            trackDrawable.setTint(Color.parseColor(inactiveColor))
        else
            trackDrawable.setTint(
                ContextCompat.getColor(
                    context, R.color.light_greyOT
                )
            )

        if (!activeColor.isNullOrEmpty())
            thumbDrawable.setTint(Color.parseColor(activeColor))
        else
            thumbDrawable.setTint(
                ContextCompat.getColor(
                    context,
                    R.color.contentTextColorOT
                )
            )
    }
}
