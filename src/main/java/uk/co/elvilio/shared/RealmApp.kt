/*
 * Holds app settings decoded with kotlinx.serialization; snake_case keys map onto properties, and
 * any absent key leaves its field null.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RealmApp(
    @SerialName("min_version") val minVersion: String? = null,
    @SerialName("lock_s") val lockS: Int? = null,
    @SerialName("open_confirm") val openConfirm: String? = null,
    val push: List<String>? = null,
)
