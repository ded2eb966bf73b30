/*
 * Serializable sequence number and chain string; both default when absent.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

@Serializable
data class ChainHead(
    val seq: Long = 0L,
    val chain: String = "",
)
