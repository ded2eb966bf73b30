/*
 * Serializable brand settings in which every field is nullable and defaults to null.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Brand(
    val name: String? = null,
    val accent: String? = null,
    @SerialName("accent_dark") val accentDark: String? = null,
    val logo: String? = null,
    @SerialName("logo_mode") val logoMode: String? = null
)
