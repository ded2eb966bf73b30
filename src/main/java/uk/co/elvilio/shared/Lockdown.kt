/*
 * Holds one lockdown record for kotlinx.serialization: its areas, scope, doors, counts, note and
 * start and end details.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present when decoding, since every other field has a default; the snake_case
 * keys map to startedBy, startedAt and endedAt, and FlexTime converts both times to nullable
 * Longs.
 */
@Serializable
data class Lockdown(
    val id: Int,
    val whole: Boolean = false,
    val areas: List<Area> = emptyList(),
    val scope: String = "",
    val drill: Boolean = false,
    val note: String? = null,
    @SerialName("started_by") val startedBy: String? = null,
    @SerialName("started_at") @Serializable(with = FlexTime::class) val startedAt: Long? = null,
    @SerialName("ended_at") @Serializable(with = FlexTime::class) val endedAt: Long? = null,
    val doors: List<LockdownDoor> = emptyList(),
    val counts: LockdownCounts? = null,
)
