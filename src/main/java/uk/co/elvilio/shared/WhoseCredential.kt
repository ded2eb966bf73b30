/*
 * Serializable credential record: only id is required, absent keys decode to the defaults, and
 * validTo is read from the valid_to key.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WhoseCredential(
    val id: Int,
    val state: String = "",
    val source: String = "native",
    val description: String = "",
    val lost: Lost? = null,
    @SerialName("valid_to") val validTo: Long? = null,
)
