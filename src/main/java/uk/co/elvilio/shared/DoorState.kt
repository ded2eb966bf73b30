package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Door read model. Every field has a default, so keys missing from the payload decode
 *  to those defaults instead of throwing. */
@Serializable
data class DoorState(
    val mode: String = "",
    val why: String? = null,
    val plan: String? = null,
    @Serializable(with = FlexTime::class)
    val until: Long? = null,
    @SerialName("first_card") val firstCard: Boolean = false,
    val by: String? = null,
)
