/*
 * Serializable person entry where only id is required; active defaults true, responder false.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

@Serializable
data class CheckPerson(
    val id: String,
    val display: String? = null,
    val active: Boolean = true,
    val responder: Boolean = false
)
