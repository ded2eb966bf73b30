/*
 * Serializable scope string and drill flag; missing JSON fields fall back to defaults.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

@Serializable
data class CheckLockdown(
    val scope: String = "",
    val drill: Boolean = false
)
