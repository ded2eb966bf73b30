/*
 * Holds one event record decoded from JSON by kotlinx.serialization, mapping snake_case keys to
 * properties. Fields whose JSON shape can vary are kept as raw JsonElement values and read through
 * the derived getters at the end.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Every property has a default, so keys missing from the JSON decode to those values instead of
 * failing.
 */
@Serializable
data class Event(
    val cursor: String = "",
    val type: Int = 0,
    val time: Long = 0,
    @SerialName("time_reliable") val timeReliable: Boolean = true,
    @SerialName("node_name") val nodeName: String = "",
    val door: JsonElement? = null,
    val reader: String? = null,
    @SerialName("door_id") val doorId: Int? = null,
    val result: JsonElement? = null,
    @SerialName("result_text") val resultText: String? = null,
    val person: String? = null,
    val token: String? = null,
    @SerialName("token_description") val tokenDescription: String? = null,
    @SerialName("token_lost") val tokenLost: JsonElement? = null,
    val reason: String? = null,
    val by: String? = null,
    val note: String? = null,
    val why: String? = null,
    @SerialName("lock_s") val lockS: Int? = null,
    val id: Long? = null,
    val seq: Long? = null,
    val level: Int? = null,
    val ref: JsonElement? = null,
    val unexpected: Boolean? = null,
    @SerialName("first_card") val firstCard: String? = null,
    val started: Boolean = false,
    val fire: Boolean = false,
    val source: String? = null,
    val via: String? = null,
    val card: String? = null,
    @Serializable(with = FlexTime::class) val until: Long? = null,
) {
    /**
     * An object, an array or an absent result gives ""; a JSON null result gives "null".
     */
    val code: String get() = (result as? JsonPrimitive)?.content ?: ""
    /**
     * A JSON null door (text "null"), an empty string, an object or an array all give null.
     */
    val doorText: String? get() = (door as? JsonPrimitive)?.content?.takeIf { it != "null" && it.isNotEmpty() }
    /**
     * Values such as true, 1 or "yes" count as lost, and so do objects and arrays; only JSON null,
     * an absent value or false does not.
     */
    val lost: Boolean get() = tokenLost != null && tokenLost !is JsonNull && (tokenLost as? JsonPrimitive)?.content != "false"
}
