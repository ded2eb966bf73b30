/*
 * Serializable door override record; until and at go through the FlexTime serializer, and every
 * field has a default, so each may be omitted.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

@Serializable
data class DoorOverride(
    val mode: String = "",
    @Serializable(with = FlexTime::class) val until: Long? = null,
    val by: String? = null,
    @Serializable(with = FlexTime::class) val at: Long? = null,
    val note: String = "",
)
