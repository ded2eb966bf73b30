/*
 * Describes one rule as a serializable record whose door names, times and plan name use snake_case
 * keys in the encoded form.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts absent keys: a missing direction becomes
 * "both", a missing toggle becomes false, and the lists become empty.
 */
@Serializable
data class Rule(
    val id: Int = 0,
    val name: String = "",
    val doors: List<Int> = emptyList(),
    @SerialName("door_names") val doorNames: List<String> = emptyList(),
    val group: String? = null,
    val person: String? = null,
    val days: String? = null,
    @SerialName("time_from") val timeFrom: String? = null,
    @SerialName("time_to") val timeTo: String? = null,
    val direction: String = "both",
    val plan: Int? = null,
    @SerialName("plan_name") val planName: String? = null,
    val toggle: Boolean = false,
)
