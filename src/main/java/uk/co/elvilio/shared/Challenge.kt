/*
 * Serializable challenge string; expires_in is optional and defaults to 60, but challenge is
 * required.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Challenge(
    val challenge: String,
    @SerialName("expires_in") val expiresIn: Int = 60,
)
