/*
 * Serializable paired-phone record; the id goes through the FlexId serializer, and the name
 * defaults to empty.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

@Serializable
data class PairedPhone(
    @Serializable(with = FlexId::class) val id: String,
    val name: String = "",
)
