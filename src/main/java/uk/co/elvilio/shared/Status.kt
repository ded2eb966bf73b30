/*
 * Decodes a status JSON object into alerts, alert permissions and optional ack and review periods;
 * absent fields become empty collections or null.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Parsed status: the alerts plus alert permissions and ack/review periods. */
@Serializable
data class Status(
    val alerts: List<Alert> = emptyList(),
    @SerialName("alert_perms") val alertPerms: Map<String, String?> = emptyMap(),
    @SerialName("ack_hours") val ackHours: Int? = null,
    @SerialName("review_days") val reviewDays: Int? = null,
) {
    companion object {
        /**
         * Uses the shared elvilioJson configuration, which decides how unknown or malformed fields
         * are treated.
         */
        fun of(doc: JsonObject): Status = elvilioJson.decodeFromJsonElement(serializer(), doc)
    }
}
