/*
 * Converts a PlayerError to and from a JSON object with the keys id and message, handing each
 * value to Moshi's Int and String adapters. Reading accepts the keys in any order and skips
 * unknown ones. It fails if either key is missing or holds null. Writing always emits both keys
 * and rejects a null PlayerError.
 */
package tv.melsadex.sdk.core.components.player

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("unused")
internal class PlayerErrorJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PlayerError>() {

    /**
     * selectName returns an index into this list, so 0 means id and 1 means message, matching the
     * when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "message")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "message")

    override fun toString(): String = "GeneratedJsonAdapter(" + "PlayerError" + ')'.toString()

    override fun fromJson(reader: JsonReader): PlayerError {
        var id_: Int? = null
        var message_: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // An unknown name gives -1, and both the name and its value are discarded. For
            // example, in {"id":3,"x":true,"message":"m"} the x entry is skipped.
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // If a key appears twice, the later value overwrites the earlier one.
                    id_ = this.intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)

                }
                1 -> {
                    message_ = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("message", "message", reader)

                }
            }

        }
        reader.endObject()

        // A key that never appeared fails here. For example, {"id":1} is rejected because message
        // is missing.
        val id__ = id_ ?: throw Util.missingProperty("id", "id", reader)
        val message__ = message_ ?: throw Util.missingProperty("message", "message", reader)

        return PlayerError(
            id = id__,
            message = message__
        )
    }

    override fun toJson(writer: JsonWriter, playerError: PlayerError?) {
        // Nullable values must go through a nullSafe wrapper of this adapter instead.
        if (playerError == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        this.intAdapter.toJson(writer, playerError.id)
        writer.name("message")
        this.stringAdapter.toJson(writer, playerError.message)
        writer.endObject()
    }
}
