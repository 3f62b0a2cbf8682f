package tv.melsadex.sdk.utils.videoplayer

import android.media.MediaPlayer

internal class VideoPlayerError(val type: Type) {

    /**
     * The codes are MediaPlayer's error codes.
     */
    enum class Type(val code: Int) {
        UNKNOWN(MediaPlayer.MEDIA_ERROR_UNKNOWN),
        SERVER_DIED(MediaPlayer.MEDIA_ERROR_SERVER_DIED),
        IO(MediaPlayer.MEDIA_ERROR_IO),
        MALFORMED(MediaPlayer.MEDIA_ERROR_MALFORMED),
        UNSUPPORTED(MediaPlayer.MEDIA_ERROR_UNSUPPORTED),
        TIMED_OUT(MediaPlayer.MEDIA_ERROR_TIMED_OUT);

        companion object {
            /**
             * MediaPlayer's onError gives a kind (`what`) and a cause (`extra`); a known cause wins.
             */
            fun of(what: Int, extra: Int): Type =
                values().firstOrNull { it.code == extra } ?: values().firstOrNull { it.code == what } ?: UNKNOWN
        }
    }
}
