/*
 * Serializable record of one card use; result holds JSON of any shape.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every field has a default, so keys missing from the input still decode.
 */
@Serializable
data class CardUse(
    val time: Long = 0L,
    val door: String? = null,
    val reader: String? = null,
    val result: JsonElement? = null,
)
