/*
 * Serializable record of a time, optional raw JSON result and reader, all defaulted.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class CheckLast(
    val time: Long = 0L,
    val result: JsonElement? = null,
    val reader: String? = null
)
