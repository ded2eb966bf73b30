package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

/** A site: its id, display name, time zone and whether it is retired. */
@Serializable
data class Site(
    val id: Int,
    val name: String = "",
    val tz: String = "",
    val retired: Boolean = false,
)
