/*
 * Holds one door's record for kotlinx.serialization; the node_name and node_status keys map to the
 * camelCase nodeName and nodeStatus properties.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; absent keys take their defaults, such as source "native" and
 * an empty readers list.
 */
@Serializable
data class Door(
    val id: Int,
    val name: String = "",
    val description: String? = null,
    val source: String = "native",
    val node: String? = null,
    @SerialName("node_name") val nodeName: String? = null,
    val relay: Int? = null,
    @SerialName("node_status") val nodeStatus: NodeStatus? = null,
    val readers: List<Reader> = emptyList(),
    val override: DoorOverride? = null,
    val state: DoorState? = null,
    val can: DoorCan? = null,
    val lockdown: Int? = null,
)
