package uk.co.elvilio.shared

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One inbox notification entry; `open` describes what to open for it.
 */
@Serializable
data class InboxItem(
    @Serializable(with = FlexId::class) val id: String,
    @Serializable(with = FlexTime::class) val at: Long? = null,
    val subject: String = "",
    val body: String = "",
    val site: JsonElement? = null,
    val open: InboxOpen? = null,
)
