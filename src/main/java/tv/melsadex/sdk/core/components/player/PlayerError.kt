/*
 * An error record with a numeric id and a message that Moshi can read and write. getUndefinedError
 * returns one shared instance with id 900.
 */
package tv.melsadex.sdk.core.components.player

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class PlayerError(val id: Int, val message: String) {

    companion object {
        private val UNDEFINED_ERROR = PlayerError(900, "Undefined Error")

        fun getUndefinedError(): PlayerError {
            return UNDEFINED_ERROR
        }
    }
}
