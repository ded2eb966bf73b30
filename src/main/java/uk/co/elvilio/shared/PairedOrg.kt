/*
 * Serializable organisation record that a pairing result links to the paired phone.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

/**
 * When decoding, name is optional.
 */
@Serializable
data class PairedOrg(
    val name: String = "",
)
