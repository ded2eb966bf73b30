package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A node's live status. */
@Serializable
data class NodeStatus(
    @SerialName("last_seen") @Serializable(with = FlexTime::class) val lastSeen: Long? = null,
    @SerialName("out_of_service") val outOfService: Boolean = false,
)
