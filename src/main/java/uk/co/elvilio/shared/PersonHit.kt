package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

/**
 * One person hit as returned to the client: an id plus an optional display
 * handle for it.
 */
@Serializable
data class PersonHit(
    val id: String,
    val display: String? = null,
    // Whether the person is still active; true when the field is absent.
    val active: Boolean = true,
)
