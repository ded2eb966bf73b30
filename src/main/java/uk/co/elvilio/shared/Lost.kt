/*
 * Serializable record whose at value is converted by FlexTime; all three fields have defaults.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

@Serializable
data class Lost(
    @Serializable(with = FlexTime::class) val at: Long? = null,
    val by: String? = null,
    val note: String = "",
)
