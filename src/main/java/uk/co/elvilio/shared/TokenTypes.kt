package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

/**
 * The token kinds on offer, and the code of the one assumed by default.
 */
@Serializable
data class TokenTypes(
    val default: String = "WG",
    val types: List<TokenType> = emptyList(),
)
