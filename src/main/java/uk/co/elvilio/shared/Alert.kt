/*
 * Serializable alert: only key is required; section and severity default to empty, other fields to
 * null.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

@Serializable
data class Alert(
    val key: String,
    val section: String = "",
    val severity: String = "",
    val action: String? = null,
    val text: String? = null,
    val response: AlertResponse? = null,
)
