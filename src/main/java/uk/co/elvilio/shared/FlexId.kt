/*
 * Lets a string id field accept either a quoted string or a bare number from JSON, keeping the
 * literal text, and always writes it back as a JSON string.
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

/** An id may arrive as a string or as a bare number. Take either; anything else reads as "". */
object FlexId : KSerializer<String> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexId", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): String {
        // Needs the Json format, because the decoder is cast to JsonDecoder; a bare 42 yields
        // "42", while objects, arrays and null give "".
        val el = (decoder as JsonDecoder).decodeJsonElement()
        return (el as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content ?: ""
    }
    override fun serialize(encoder: Encoder, value: String) { encoder.encodeString(value) }
}
