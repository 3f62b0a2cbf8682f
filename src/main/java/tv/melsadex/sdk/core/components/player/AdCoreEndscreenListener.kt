/*
 * Forwards endscreen replay and call-button clicks straight to the ad core input and keeps no
 * state of its own.
 */
package tv.melsadex.sdk.core.components.player

internal class AdCoreEndscreenListener(private val adCoreInput: tv.melsadex.sdk.core.AdCoreInput) : EndscreenView.EndscreenListener {

    override fun onReplayClicked() = adCoreInput.notifyReplayClicked()

    override fun onCallButtonClicked() = adCoreInput.notifyCallButtonClicked()
}
