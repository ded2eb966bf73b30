/*
 * Carries one door check's answer as a serializable value: person, grant flag, results, rules,
 * notes and door state.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys; granted defaults to false, and
 * doorMode is serialized as door_mode.
 */
@Serializable
data class CheckAnswer(
    val door: String = "",
    val direction: String = "in",
    val at: Long = 0,
    val person: CheckPerson? = null,
    val granted: Boolean = false,
    val results: List<CheckResult> = emptyList(),
    val same: Boolean = true,
    val notes: List<String> = emptyList(),
    val rules: List<CheckRule> = emptyList(),
    val next: Long? = null,
    @SerialName("door_mode")
    val doorMode: DoorState? = null,
    val lockdown: CheckLockdown? = null,
    val last: CheckLast? = null,
    val behind: Boolean = false,
    val controller: String? = null,
)
