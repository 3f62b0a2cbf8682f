/*
 * Enabled only when the isEnabled flag holds and the text is non-empty.
 */
package com.lansano.otpublishers.headless.UI.extensions

import com.lansano.otpublishers.headless.UI.UIProperty.TextProperty

internal fun TextProperty.isTextPropertyEnabled(): Boolean = isEnabled && !text.isNullOrEmpty()
