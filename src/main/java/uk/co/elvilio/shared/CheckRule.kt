/*
 * Serializable rule record; every field has a default, so keys missing from the input decode to
 * zero, empty, null or "both".
 */
package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Four fields use snake_case keys such as time_from; the rest keep their property names.
 */
@Serializable
data class CheckRule(
    val id: Int = 0,
    val name: String = "",
    val group: String? = null,
    val days: String? = null,
    @SerialName("time_from") val timeFrom: String? = null,
    @SerialName("time_to") val timeTo: String? = null,
    val plan: String? = null,
    val direction: String = "both",
    @SerialName("first_day") val firstDay: String? = null,
    @SerialName("last_day") val lastDay: String? = null
)
