/*
 * Serializable audit-check result whose fields all have defaults, so decoding accepts missing
 * keys; two properties map to snake_case serial names.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuditCheck(
    val ok: Boolean = false,
    val rows: Long = 0,
    val head: ChainHead? = null,
    @SerialName("not_yet_chained") val notYetChained: Long = 0,
    @SerialName("broken_at") val brokenAt: Long? = null,
    val why: String? = null,
)
