/*
 * Serializable tally of counts, all defaulting to zero; notReached reads and writes not_reached.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LockdownCounts(
    val confirmed: Int = 0,
    val sent: Int = 0,
    @SerialName("not_reached") val notReached: Int = 0,
)
