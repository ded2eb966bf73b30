/*
 * Serializable door record: id is required; name and status default empty, controller null.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

@Serializable
data class LockdownDoor(
    val id: Int,
    val name: String = "",
    val controller: String? = null,
    val status: String = "",
)
