/*
 * Serializable lockdown settings; every field has a default, so any absent key decodes as off,
 * zero or empty.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LockdownOptions(
    val enabled: Boolean = false,
    val site: Boolean = false,
    @SerialName("site_doors") val siteDoors: Int = 0,
    val areas: List<Area> = emptyList(),
    @SerialName("exits_open") val exitsOpen: Boolean = false,
)
