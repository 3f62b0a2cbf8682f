/*
 * Styles ImageViews from color strings and loads remote images into them through Glide. The tint
 * and color-filter helpers return early on a null or empty color. loadImage builds a fit-center
 * Glide request with a placeholder and a timeout, and attaches a listener that only logs the
 * outcome.
 */
package com.lansano.otpublishers.headless.UI.extensions

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.lansano.otpublishers.headless.Internal.Log.OTLogger
import com.lansano.otpublishers.headless.R

internal fun ImageView.tintImage(color: String?) {
    if (color.isNullOrEmpty()) return
    // Drawable.setTint exists only from API 21, so older devices keep the untinted image.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        this.drawable.setTint(Color.parseColor(color))
    }
}

/**
 * timeoutMills goes to Glide's timeout in milliseconds and defaults to 10000.
 */
internal fun ImageView.loadImage(
    tag: String,
    url: String?,
    placeholder: Int = R.drawable.ic_ot,
    timeoutMills: Int = 10000
) {
    // Both callbacks return false, so Glide continues its normal handling and updates the target
    // itself.
    val requestListener = object : RequestListener<Drawable> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            OTLogger.b(tag, "Logo shown for Banner failed for url $url")
            return false
        }

        override fun onResourceReady(
            resource: Drawable?,
            model: Any,
            target: Target<Drawable>,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            OTLogger.b(tag, "Logo shown for Banner for url $url")
            return false
        }
    }

    val requestBuilder = Glide.with(this)
        .load(url)
        .fitCenter()
        .placeholder(placeholder)
    requestBuilder.listener(requestListener)
    requestBuilder
        .timeout(timeoutMills)
        .into(this)
}

internal fun ImageView.applyColorFilter(color: String?) {
    if (color.isNullOrEmpty()) return

    // SRC_IN keeps the image's alpha shape but swaps its colors for the given one; unlike
    // tintImage, this has no API level check.
    this.setColorFilter(
        Color.parseColor(color), PorterDuff.Mode.SRC_IN
    )
}
