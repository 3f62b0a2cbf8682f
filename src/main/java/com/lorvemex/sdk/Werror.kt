/*
 * Builds serializable report objects for three in-app events: a sampled result, an unexpected
 * one-off scan, and a web payload that failed to forward. The constructor is private, so instances
 * come only from the companion factories. Every factory fills the same five fields: an event
 * label, the fixed source "InApp.Android", an event-specific message, the property id encoded
 * through JsonSerializers.json (an empty-string primitive if that encoding throws), and the
 * buildTag result as uh.
 */
package com.lorvemex.sdk

import com.lorvemex.sdk.JsonSerializers.JsonCodecs
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

@Serializable
internal class Werror private constructor(val label: JsonElement,
                                          val src: JsonElement,
                                          val message: JsonElement,
                                          @SerialName("property_id") val propertyId: JsonElement,
                                          val uh: JsonElement) {

    companion object {
        fun forSample(propertyId: PropertyId, sampled: Sampled): Werror {
            val wtag = buildTag(propertyId)
            // If serializing the sample throws, the message becomes an empty JSON object, so the
            // report is still built.
            val message = runCatching { JsonSerializers.json.encodeToJsonElement(sampled) }.getOrElse { JsonCodecs.emptyJsonObject() }
            val propIdPrimitive = runCatching { JsonSerializers.json.encodeToJsonElement(propertyId) }.getOrElse { JsonCodecs.stringToJsonPrimitive("") }
            return Werror(
                JsonCodecs.stringToJsonPrimitive("InAppSample"),
                JsonCodecs.stringToJsonPrimitive("InApp.Android"),
                message,
                propIdPrimitive,
                JsonCodecs.stringToJsonPrimitive(wtag)
            )
        }

        fun forUnexpectedOneOff(propertyId: PropertyId, payload: String): Werror {
            val wtag = buildTag(propertyId)
            val propIdPrimitive = runCatching { JsonSerializers.json.encodeToJsonElement(propertyId) }.getOrElse { JsonCodecs.stringToJsonPrimitive("") }
            // The message here is an object with a single "payload" key holding the raw string as
            // given.
            return Werror(
                JsonCodecs.stringToJsonPrimitive("UnexpectedOneOffScan"),
                JsonCodecs.stringToJsonPrimitive("InApp.Android"),
                message = JsonCodecs.toJsonObject(
                    mapOf("payload" to JsonCodecs.stringToJsonPrimitive(payload))
                ),
                propertyId = propIdPrimitive,
                uh = JsonCodecs.stringToJsonPrimitive(wtag)
            )
        }

        fun forForwardWebPayload(propertyId: PropertyId,
                                 failedPayload: String,
                                 error: LorvemexException.WerrorSubmissionException): Werror {
            val wtag = buildTag(propertyId)
            val propIdPrimitive = runCatching { JsonSerializers.json.encodeToJsonElement(propertyId) }.getOrElse { JsonCodecs.stringToJsonPrimitive("") }
            // Besides the failed payload, the message records the exception's numeric code and
            // description under "errorCode" and "localizedErrorMessage".
            return Werror(
                JsonCodecs.stringToJsonPrimitive("ForwardWebPayload"),
                JsonCodecs.stringToJsonPrimitive("InApp.Android"),
                message = JsonCodecs.toJsonObject(
                    mapOf(
                        "payload" to JsonCodecs.stringToJsonPrimitive(failedPayload),
                        "errorCode" to JsonCodecs.intToJsonPrimitive(error.code),
                        "localizedErrorMessage" to JsonCodecs.stringToJsonPrimitive(error.description)
                    )
                ),
                propertyId = propIdPrimitive,
                uh = JsonCodecs.stringToJsonPrimitive(wtag)
            )
        }

        // Derives the tag from the encoded property id, falling back to "not_established" when any step fails.
        fun buildTag(id: PropertyId): String {
            // For an id value of "p1", work is "p1//in-app/:0x0", and the tag becomes "wt_"
            // followed by the Base64 text of that string's bytes.
            val work = "${id.value}//in-app/:0x0"
            val payload = JsonCodecs.stringToBytes(work)
                .flatMap { JsonCodecs.encodeBase64ToString(it) }
                .getOrElse { "not_established" }
            // The "wt_" prefix is added even on failure, giving "wt_not_established".
            return "wt_${payload}"
        }
    }
}
