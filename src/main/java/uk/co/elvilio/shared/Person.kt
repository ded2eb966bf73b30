/*
 * Holds one person's record for kotlinx serialization, with the validity bounds read from and
 * written to the snake_case keys valid_from and valid_to.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property except id has a default, so input may omit them when decoding.
 */
@Serializable
data class Person(
    val id: String,
    val display: String? = null,
    val source: String = "native",
    val active: Boolean = true,
    val responder: Boolean = false,
    @SerialName("valid_from") val validFrom: Long? = null,
    @SerialName("valid_to") val validTo: Long? = null,
    val email: String? = null,
    val site: Int? = null,
    val groups: List<String> = emptyList(),
    val credentials: List<Credential> = emptyList(),
)
