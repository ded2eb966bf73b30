/*
 * Serializable login record that a pairing result links to the paired phone.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

/**
 * Decoding requires only username.
 */
@Serializable
data class PairedLogin(
    val username: String,
    val display: String = "",
)
