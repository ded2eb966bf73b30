/*
 * Serializable record of an id, name and role; the defaults let decoded input leave out any field.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

@Serializable
data class Reader(
    val id: Int = 0,
    val name: String = "",
    val role: String = "",
)
