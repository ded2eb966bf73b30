/*
 * Serializable credential record; every field except id has a default, so decoding tolerates
 * missing keys, and the validity bounds read the snake_case keys valid_from and valid_to.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Credential(
    val id: Int,
    val type: String = "",
    val token: String = "",
    val description: String = "",
    @SerialName("valid_from") val validFrom: Long? = null,
    @SerialName("valid_to") val validTo: Long? = null,
    val lost: Lost? = null,
    val source: String = "native",
    val removed: Boolean = false,
)
