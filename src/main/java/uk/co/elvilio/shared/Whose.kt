/*
 * Serializable record of a card, its type, an optional credential and person, and its uses; every
 * property has a default, so missing keys still decode.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

@Serializable
data class Whose(
    val card: String = "",
    val type: String = "",
    val credential: WhoseCredential? = null,
    val person: WhosePerson? = null,
    val uses: List<CardUse> = emptyList()
)
