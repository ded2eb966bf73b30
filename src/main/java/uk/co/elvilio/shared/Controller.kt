/*
 * Holds one controller's state as decoded data, with snake_case keys mapped through SerialName and
 * only id required when decoding.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any field missing from input takes its default here, and lastSeen is read through FlexTime.
 */
@Serializable
data class Controller(
    val id: String,
    val name: String = "",
    val kind: String = "",
    @SerialName("last_seen") @Serializable(with = FlexTime::class) val lastSeen: Long? = null,
    val battery: Battery? = null,
    val decommissioned: Boolean = false,
    @SerialName("out_of_service") val outOfService: OutOfService? = null,
    @SerialName("snap_version") val snapVersion: Long = 0,
    @SerialName("installed_version") val installedVersion: Long = 0,
)
