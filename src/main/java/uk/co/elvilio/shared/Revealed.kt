/*
 * Carries one serializable token, which takes its default when the key is absent.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

@Serializable
data class Revealed(
    val token: String = "",
)
