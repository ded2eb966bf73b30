/*
 * Holds one audit record decoded with kotlinx.serialization, mapping the snake_case keys
 * target_label and detail_labels onto camelCase properties.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only id has no default, so decoding fails without it, while any other missing key falls back to
 * empty or null; at is read through FlexTime.
 */
@Serializable
data class AuditEntry(
    val id: Long,
    @Serializable(FlexTime::class) val at: Long? = null,
    val account: String = "",
    val action: String = "",
    val what: String? = null,
    val target: String? = null,
    @SerialName("target_label") val targetLabel: String? = null,
    val detail: JsonObject? = null,
    val address: String? = null,
    @SerialName("detail_labels") val detailLabels: Map<String, String> = emptyMap(),
    val seq: Long? = null,
    val chain: String? = null,
)
