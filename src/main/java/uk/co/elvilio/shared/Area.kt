/*
 * Serializable area record in which only id must be present when decoding.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

@Serializable
data class Area(
    val id: Int,
    val name: String = "",
    val doors: Int = 0,
    val held: Boolean = false,
)
