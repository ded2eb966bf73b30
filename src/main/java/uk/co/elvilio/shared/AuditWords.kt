package uk.co.elvilio.shared

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Audit-log display words: [WHAT] pairs action codes with readable descriptions,
 * and [details] renders an audit `detail` object as key/text pairs, taking the
 * text from `labels` where a key has one and skipping empty values.
 */
object AuditWords {
    val WHAT: List<Pair<String, String>> = listOf(
        "login" to "Signed in",
        "login." to "Sign-ins refused or slowed",
        "sync" to "Rules sent to controllers",
        "simulate" to "Access checked",
        "alert." to "Notices acknowledged, dismissed or not warned about",
    )

    /**
     * A null detail gives an empty list; nested objects and arrays come out as their JSON text.
     */
    fun details(detail: JsonObject?, labels: Map<String, String> = emptyMap()): List<Pair<String, String>> =
        (detail ?: emptyMap<String, JsonElement>()).mapNotNull { (k, v) ->
            val value = labels[k]
                ?: when (v) { is JsonNull -> ""; is JsonPrimitive -> v.content; else -> v.toString() }
            // A label is used even when the value is empty; a JSON null value or an empty label
            // drops the pair.
            if (value.isEmpty()) null else k to value
        }
}
