/*
 * Builds the overlay shown at the end of a video, with a replay control and an optional
 * call-to-action button whose label and icon come from the endscreen settings. Once it is
 * registered as a progress listener, onEnded reveals it and any later onProgress hides it again.
 * Both changes are posted to the main thread, so they may arrive from any thread. Replay and
 * call-button clicks go to the EndscreenListener, while taps elsewhere on the overlay are consumed
 * and reach nothing underneath.
 */
package tv.melsadex.sdk.core.components.player

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import tv.melsadex.sdk.android.R
import tv.melsadex.sdk.android.databinding.MelsadexPlayerEndscreenBinding
import tv.melsadex.sdk.core.model.VideoAsset
import tv.melsadex.sdk.renderer.ViewUtils
import tv.melsadex.sdk.utils.ThreadUtils
import tv.melsadex.sdk.utils.videoplayer.CreativeProgressListener

/**
 * The required settings and listener parameters mean layout inflation cannot create this view, so
 * it is only constructed in code.
 */
@SuppressLint("ViewConstructor")
internal class EndscreenView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    val settings: VideoAsset.Settings.EndscreenSettings,
    actionListener: EndscreenListener
) : FrameLayout(context, attrs, defStyleAttr), CreativeProgressListener {

    private val binding: MelsadexPlayerEndscreenBinding

    init {
        val inflater = LayoutInflater.from(context)
        // Passing attachToRoot as true makes the inflated layout a child of this FrameLayout.
        binding = MelsadexPlayerEndscreenBinding.inflate(inflater, this, true)
        // The overlay starts hidden and only appears when onEnded runs.
        ViewUtils.hide(this)
        // Giving the root a click listener makes it consume taps, so touches on the visible
        // endscreen do not fall through to the views beneath it.
        binding.root.setOnClickListener(NoOpClickListener)
        // The call button is shown only when callButton and its label are both non-null. If
        // callButton exists but has a null label, both the button and its label view are hidden.
        if (settings.callButton?.label == null) {
            ViewUtils.hide(binding.melsadexEndscreenCallButton)
            ViewUtils.hide(binding.melsadexEndcsreenCallButtonLabel)
        } else {
            bindCallButton(settings.callButton, actionListener)
        }
        binding.melsadexEndscreenReplayLabel.text = settings.replayLabel
        binding.replayButton.setOnClickListener(ReplayClickListener(actionListener))
        // Fills the parent so the overlay covers the whole media view.
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    }

    interface EndscreenListener {
        fun onReplayClicked()

        fun onCallButtonClicked()
    }

    /**
     * A progress tick after the endscreen appeared, for example once playback restarts, hides it
     * again. The check skips posting to the main thread while the view is already GONE.
     */
    override fun onProgress(l: Long) {
        if (this.visibility != View.GONE) {
            ThreadUtils.runOnMainThread({
                ViewUtils.hide(this@EndscreenView)
            })
        }
    }

    override fun onEnded() {
        ThreadUtils.runOnMainThread { ViewUtils.show(this@EndscreenView) }
    }

    private fun bindCallButton(callButton: VideoAsset.Settings.CallButton?, listener: EndscreenListener) {
        // The caller passes this only when the label is non-null, so the safe calls only satisfy
        // the nullable parameter type.
        binding.melsadexEndcsreenCallButtonLabel.text = callButton?.label
        binding.melsadexEndscreenCallButton.setOnClickListener(CallButtonClickListener(listener))
        binding.melsadexEndscreenCallButton.setImageResource(getCallButtonIcon(callButton?.type))
    }

    /**
     * A null type, or one matching no CallButtonType value, gets the same learn-more icon as
     * LEARN_MORE.
     */
    private fun getCallButtonIcon(iconName: String?): Int {
        return when (iconName) {
            VideoAsset.Settings.CallButtonType.BOOK_NOW.value -> R.drawable.melsadex_ic_book_now
            VideoAsset.Settings.CallButtonType.CONTACT_US.value -> R.drawable.melsadex_ic_contact
            VideoAsset.Settings.CallButtonType.LEARN_MORE.value -> R.drawable.melsadex_ic_learn_more
            VideoAsset.Settings.CallButtonType.REPLAY.value -> R.drawable.melsadex_ic_replay
            VideoAsset.Settings.CallButtonType.SHOP_NOW.value -> R.drawable.melsadex_ic_shop
            VideoAsset.Settings.CallButtonType.SIGN_UP.value -> R.drawable.melsadex_ic_subscribe
            VideoAsset.Settings.CallButtonType.DOWNLOAD.value -> R.drawable.melsadex_ic_download
            else -> R.drawable.melsadex_ic_learn_more
        }
    }
}
