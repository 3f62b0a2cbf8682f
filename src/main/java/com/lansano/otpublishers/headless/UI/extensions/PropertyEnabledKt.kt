/*
 * A toggle is enabled only when its value converts to true and its text is non-empty.
 */
package com.lansano.otpublishers.headless.UI.extensions

import com.lansano.otpublishers.headless.UI.UIProperty.ToggleProperty

internal fun ToggleProperty.isEnabledWithText(): Boolean = value.toBoolean() &&
        !textProperty.getText().isNullOrEmpty()
