/*
 * Serializable person record where only id is required; missing keys decode as active, in no
 * groups, and not a responder.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

@Serializable
data class WhosePerson(
    val id: String,
    val display: String? = null,
    val active: Boolean = true,
    val groups: List<String> = emptyList(),
    val responder: Boolean = false,
)
