/*
 * Decodes a nullable epoch-seconds time that may arrive as a JSON string, which is handed to
 * parseIsoSeconds, or as a number, and writes it back as a JSON number or null.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/** A time arrives either as epoch seconds or as an ISO string ("…T12:34:56Z"). Accept either;
 *  anything else reads as null. */
object FlexTime : KSerializer<Long?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexTime", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): Long? {
        val el = (decoder as JsonDecoder).decodeJsonElement()
        // Objects, arrays and JSON null all read as no time.
        if (el is JsonNull || el !is JsonPrimitive) return null
        if (el.isString) return parseIsoSeconds(el.content)
        // A fractional number such as 1700000000.9 fails longOrNull and is cut down via Double to
        // 1700000000; a boolean fails both and gives null.
        return el.longOrNull ?: el.content.toDoubleOrNull()?.toLong()
    }
    override fun serialize(encoder: Encoder, value: Long?) {
        if (value == null) encoder.encodeNull() else encoder.encodeLong(value)
    }
}
