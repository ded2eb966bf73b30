/*
 * Serializable target that an InboxItem opens; every field has a default, so JSON may omit any of
 * them.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

@Serializable
data class InboxOpen(
    val kind: String = "",
    val key: String? = null,
    @Serializable(with = FlexId::class) val id: String = "",
)
