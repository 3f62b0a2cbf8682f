package tv.melsadex.sdk.core.model

/**
 * A video creative: where its media is, its start volume (0 to 1) and how its player looks.
 */
class VideoAsset(
    val id: Int,
    val url: String,
    val mimeType: String,
    val volume: Float,
    val settings: Settings
) {
    class Settings(
        val showProgressBar: Boolean,
        val playPauseButton: PlayPauseButtonSettings,
        val endscreen: EndscreenSettings?
    ) {
        /**
         * [displayTime]: the button shows for the first [displayTime] ms of playback.
         */
        class PlayPauseButtonSettings(val enabled: Boolean, val displayTime: Long)

        class EndscreenSettings(val callButton: CallButton?, val replayLabel: String?)

        /**
         * [type] is one of the [CallButtonType] values and picks the button's icon.
         */
        class CallButton(val label: String?, val type: String?)

        enum class CallButtonType(val value: String) {
            BOOK_NOW("book_now"),
            CONTACT_US("contact_us"),
            LEARN_MORE("learn_more"),
            REPLAY("replay"),
            SHOP_NOW("shop_now"),
            SIGN_UP("sign_up"),
            DOWNLOAD("download")
        }
    }
}
