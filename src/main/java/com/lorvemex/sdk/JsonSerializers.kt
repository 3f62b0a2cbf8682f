/*
 * Kotlinx serializers for the SDK's value types (property id, integration script version, time
 * interval, URL and URL regex), plus helpers that wrap fallible platform calls. Each deserialize
 * reads a primitive through a JsonCodecs helper that returns a Result, then validates or converts
 * it, and throws one typed LorvemexException for whichever step failed. Each serialize writes a
 * primitive through a helper and rethrows its error. The helpers catch any Throwable and turn it
 * into a Failure carrying the thrown message, or an empty string when that message is null. A
 * shared Json instance and a shared empty JsonObject are the only state.
 */
package com.lorvemex.sdk

import android.net.Uri
import android.util.Base64
import com.lorvemex.sdk.Result
import com.lorvemex.sdk.Result.Failure
import com.lorvemex.sdk.Result.Success
import com.lorvemex.sdk.LorvemexException.Base64ToDataEncodingException
import com.lorvemex.sdk.LorvemexException.Base64ToDataException
import com.lorvemex.sdk.LorvemexException.Base64ToStringException
import com.lorvemex.sdk.LorvemexException.DataToUtf8Exception
import com.lorvemex.sdk.LorvemexException.DecodeSingleValueException
import com.lorvemex.sdk.LorvemexException.EncodeSingleValueException
import com.lorvemex.sdk.LorvemexException.EnvironmentMatchingUrlRegexException
import com.lorvemex.sdk.LorvemexException.IntegrationScriptVersionDecodingException
import com.lorvemex.sdk.LorvemexException.PercentEscapingPathException
import com.lorvemex.sdk.LorvemexException.PropertyIdDecodingException
import com.lorvemex.sdk.LorvemexException.RegexCreationException
import com.lorvemex.sdk.LorvemexException.TimeIntervalDecodingException
import com.lorvemex.sdk.LorvemexException.UrlDecodingException
import com.lorvemex.sdk.LorvemexException.Utf8ToDataException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.URL
import java.util.regex.Pattern

internal object JsonSerializers {

    /**
     * With encodeDefaults set, properties still equal to their declared defaults are written out
     * instead of being dropped; getJson hands out this same instance.
     */
    val json = Json {
        encodeDefaults = true
    }

    /**
     * Every emptyJsonObject() call returns this one instance rather than building a new map.
     */
    private val emptyJsonObject = JsonObject(mapOf())

    object PropertyIdSerializer : KSerializer<PropertyId> {

        // Named after the Java class, with STRING kind, so a PropertyId appears in JSON as a bare
        // string.
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor(PropertyId::class.java.name, PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder): PropertyId {
            // Decoding has two steps: read the string, then PropertyId.validate. fromChecked is
            // reached only after validation succeeds. A failure at either step becomes
            // PropertyIdDecodingException with the error's description, so callers handle a single
            // exception type.
            return when (val result = JsonCodecs.decodeString(decoder)) {
                is Success -> when (val validateResult = PropertyId.validate(result.value)) {
                    is Success -> PropertyId.fromChecked(result.value)
                    is Failure -> throw PropertyIdDecodingException(validateResult.error.description)
                }
                is Failure -> throw PropertyIdDecodingException(result.error.description)
            }
        }

        override fun serialize(encoder: Encoder, value: PropertyId) {
            // A Failure already holds a LorvemexException, which is rethrown as it is rather than
            // wrapped again.
            when (val result = JsonCodecs.encodeString(encoder, value.value)) {
                is Success -> {}
                is Failure -> throw result.error
            }
        }
    }

    object IntegrationScriptVersionSerializer : KSerializer<IntegrationScriptVersion> {

        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor(IntegrationScriptVersion::class.java.name, PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder): IntegrationScriptVersion {
            // The decoded text is percent-escaped before IntegrationScriptVersion.of, so the
            // stored version is the escaped form. For example, "1.2 beta" is stored as
            // "1.2%20beta", and serialize later writes that escaped text.
            return when (val result = JsonCodecs.decodeString(decoder)) {
                is Success -> when (val escapeResult = JsonCodecs.urlEncode(result.value)) {
                    is Success -> IntegrationScriptVersion.of(escapeResult.value)
                    is Failure -> throw IntegrationScriptVersionDecodingException(escapeResult.error.description)
                }
                is Failure -> throw IntegrationScriptVersionDecodingException(result.error.description)
            }
        }

        override fun serialize(encoder: Encoder, value: IntegrationScriptVersion) {
            when (val result = JsonCodecs.encodeString(encoder, value.version)) {
                is Success -> {}
                is Failure -> throw result.error
            }
        }
    }

    object TimeIntervalSerializer : KSerializer<TimeInterval> {

        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor(TimeInterval::class.java.name, PrimitiveKind.DOUBLE)

        override fun deserialize(decoder: Decoder): TimeInterval {
            // The double goes to TimeInterval.of without any range or sign check here, so negative
            // or non-finite values are left to TimeInterval.
            return when (val result = JsonCodecs.decodeDouble(decoder)) {
                is Success -> TimeInterval.of(result.value)
                is Failure -> throw TimeIntervalDecodingException(result.error.description)
            }
        }

        override fun serialize(encoder: Encoder, value: TimeInterval) {
            when (val result = JsonCodecs.encodeDouble(encoder, value.value)) {
                is Success -> {}
                is Failure -> throw result.error
            }
        }
    }

    object UrlSerializer : KSerializer<URL> {

        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor(URL::class.java.name, PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder): URL {
            return when (val result = JsonCodecs.decodeString(decoder)) {
                is Success -> {
                    try {
                        // java.net.URL throws MalformedURLException for input with no protocol or
                        // an unknown one, such as "example.com/x". Any throwable is rewrapped as
                        // UrlDecodingException.
                        URL(result.value)
                    } catch (t: Throwable) {
                        throw UrlDecodingException(t.message ?: "")
                    }
                }
                is Failure -> throw UrlDecodingException(result.error.description)
            }
        }

        override fun serialize(encoder: Encoder, value: URL) {
            // toString gives the URL's external form, which the URL constructor in deserialize can
            // read back.
            when (val result = JsonCodecs.encodeString(encoder, value.toString())) {
                is Success -> {}
                is Failure -> throw result.error
            }
        }
    }

    object UrlRegexSerializer : KSerializer<Exclusion.EnvironmentMatching.URLRegex> {

        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor(Exclusion.EnvironmentMatching.URLRegex::class.java.name, PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder): Exclusion.EnvironmentMatching.URLRegex {
            return when (val stringResult = JsonCodecs.decodeString(decoder)) {
                is Success -> {
                    // The string must decode and then compile. A bad pattern such as "[a" fails in
                    // Pattern.compile, and its description is carried into
                    // EnvironmentMatchingUrlRegexException.
                    when(val regexResult = JsonCodecs.compileRegex(stringResult.value)) {
                        is Success -> Exclusion.EnvironmentMatching.URLRegex(regexResult.value)
                        is Failure -> throw EnvironmentMatchingUrlRegexException(regexResult.error.description)
                    }
                }
                is Failure -> throw EnvironmentMatchingUrlRegexException(stringResult.error.description)
            }
        }

        override fun serialize(encoder: Encoder, value: Exclusion.EnvironmentMatching.URLRegex) {
            // pattern() returns the source text passed to Pattern.compile, so a decoded regex is
            // written back with the same text.
            when (val result = JsonCodecs.encodeString(encoder, value.regex.pattern())) {
                is Success -> {}
                is Failure -> throw result.error
            }
        }
    }

    /**
     * Every fallible helper here reports errors as Result.Failure instead of throwing, and the
     * serializers above decide when to throw.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    object JsonCodecs {

        // Percent-escapes everything except the characters allowed in a URL path segment.
        fun urlEncode(string: String): Result<String, LorvemexException> {
            return try {
                // The backslash before the dollar sign is Kotlin string escaping, so "$" is
                // allowed through. "/" is not in the allowed set, so "a/b" becomes "a%2Fb".
                // Non-ASCII characters are escaped as their UTF-8 bytes.
                Success(Uri.encode(string, "-._~!\$&'()*+,;=:@"))
            } catch (throwable: Throwable) {
                Failure(PercentEscapingPathException(string, throwable.message ?: ""))
            }
        }

        fun  compileRegex(regexPattern: String): Result<Pattern, LorvemexException> {
            return try {
                // Compiled with no flags, so matching is case-sensitive and "." does not match
                // line terminators.
                Success(Pattern.compile(regexPattern))
            } catch (throwable: Throwable) {
                Failure(RegexCreationException(regexPattern, throwable.message ?: ""))
            }
        }

        fun bytesToString(bytes: ByteArray): Result<String, LorvemexException> {
            return try {
                // Kotlin's String(ByteArray) decodes as UTF-8 and replaces malformed sequences
                // with U+FFFD instead of throwing.
                Success(String(bytes))
            } catch (throwable: Throwable) {
                // The failed input is reported as Base64 text.
                val base64Encoded = Base64.encode(bytes, Base64.NO_WRAP)
                // If building the Base64 text itself throws, that exception's message takes its
                // place, so a Failure is still returned.
                val escapedBase64 = try {
                    String(base64Encoded)
                } catch (t: Throwable) {
                    t.message ?: ""
                }
                Failure(DataToUtf8Exception(escapedBase64, throwable.message ?: ""))
            }
        }

        fun stringToBytes(string: String): Result<ByteArray, LorvemexException> {
            return try {
                // toByteArray with no argument encodes as UTF-8.
                Success(string.toByteArray())
            } catch (throwable: Throwable) {
                Failure(Utf8ToDataException(string, throwable.message ?: ""))
            }
        }

        fun decodeBase64(payload: String): Result<ByteArray, LorvemexException> {
            return try {
                // Android's Base64.decode throws IllegalArgumentException on malformed input. The
                // offending payload is kept in the exception for reporting.
                Success(Base64.decode(payload, Base64.NO_WRAP))
            } catch (throwable: Throwable) {
                Failure(Base64ToDataException(payload, throwable.message ?: ""))
            }
        }

        fun encodeBase64(data: ByteArray): Result<ByteArray, LorvemexException> {
            return try {
                // The result is the ASCII bytes of the Base64 text, not decoded data. For example,
                // the bytes of "abc" give the bytes of "YWJj". NO_WRAP keeps line breaks out.
                Success(Base64.encode(data, Base64.NO_WRAP))
            } catch (t: Throwable) {
                Failure(Base64ToDataEncodingException(t.message ?: ""))
            }
        }

        fun encodeBase64ToString(data: ByteArray): Result<String, LorvemexException> {
            return try {
                // This produces the same text as encodeBase64, returned as a String. With NO_WRAP
                // there is no trailing newline, so the result can be embedded directly in JSON or
                // headers.
                Success(Base64.encodeToString(data, Base64.NO_WRAP))
            } catch (t: Throwable) {
                Failure(Base64ToStringException(t.message ?: ""))
            }
        }

        fun emptyJsonObject(): JsonObject {
            return emptyJsonObject
        }

        fun toJsonObject(map: Map<String, JsonElement>): JsonObject {
            return JsonObject(map)
        }

        fun intToJsonPrimitive(int: Int): JsonPrimitive {
            return JsonPrimitive(int)
        }

        fun stringToJsonPrimitive(string: String): JsonPrimitive {
            return JsonPrimitive(string)
        }

        fun booleanToJsonPrimitive(boolean: Boolean?): JsonPrimitive? {
            // A null input gives null rather than JsonNull, so a caller can leave the key out
            // instead of writing an explicit null.
            return if (boolean == null) null else JsonPrimitive(boolean)
        }

        fun getJson(): Json {
            return json
        }

        fun encodeString(encoder: Encoder, string: String): Result<Done, LorvemexException> {
            return try {
                // Done only signals completion. On failure the String::class tag records which
                // primitive type was being written.
                encoder.encodeString(string)
                Success(Done)
            } catch (throwable: Throwable) {
                Failure(
                    EncodeSingleValueException(
                        throwable.message ?: "",
                        String::class
                    )
                )
            }
        }

        fun encodeDouble(encoder: Encoder, double: Double): Result<Done, LorvemexException> {
            return try {
                // This mirrors encodeString for doubles, tagging failures with Double::class.
                encoder.encodeDouble(double)
                Success(Done)
            } catch (throwable: Throwable) {
                Failure(
                    EncodeSingleValueException(
                        throwable.message ?: "",
                        Double::class
                    )
                )
            }
        }

        fun decodeDouble(decoder: Decoder): Result<Double, LorvemexException> {
            return try {
                // A token the decoder cannot read as a double is caught, and Double::class is
                // recorded as the expected type.
                Success(decoder.decodeDouble())
            } catch (throwable: Throwable) {
                Failure(
                    DecodeSingleValueException(
                        throwable.message ?: "",
                        Double::class
                    )
                )
            }
        }

        fun decodeString(decoder: Decoder): Result<String, LorvemexException> {
            return try {
                // A token that cannot be read as a string becomes a Failure tagged String::class,
                // which the serializers turn into their own exception types.
                Success(decoder.decodeString())
            } catch (throwable: Throwable) {
                Failure(
                    DecodeSingleValueException(
                        throwable.message ?: "",
                        String::class
                    )
                )
            }
        }
    }
}
