package com.lansano.otpublishers.headless.UI.extensions

import android.content.Context
import android.content.pm.ApplicationInfo

/**
 * Returns whether the application declares android:supportsRtl="true" in its manifest.
 * @suppress
 */
internal fun Context.isRtlSupported(): Boolean =
    0 != applicationInfo.flags and ApplicationInfo.FLAG_SUPPORTS_RTL
