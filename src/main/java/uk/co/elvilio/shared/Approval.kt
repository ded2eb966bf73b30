/*
 * Holds one approval request as read from the server's JSON; the id and both times are decoded
 * through FlexId and FlexTime.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take the defaults below, so an entry with only an id reads as a "signin" with empty
 * texts and null times.
 */
@Serializable
data class Approval(
    @Serializable(with = FlexId::class) val id: String,
    val kind: String = "signin",
    val text: String = "",
    val browser: String = "",
    val where: String = "",
    @Serializable(with = FlexTime::class) val at: Long? = null,
    @SerialName("expires_at") @Serializable(with = FlexTime::class) val expiresAt: Long? = null,
    val challenge: String = "",
)
