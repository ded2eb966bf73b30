package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A site: its id, display name, time zone and whether it is retired. */
@Serializable
data class Site(
    @SerialName("") val id: Int,
    val name: String = "",
    @SerialName("") val tz: String = "",
    val retired: Boolean = false,
)
