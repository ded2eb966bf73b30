package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

/**
 * One kind of token. [code] identifies it; [label] is its display name.
 */
@Serializable
data class TokenType(
    val code: String,
    val label: String = "",
    val secret: Boolean = false,
    val example: String? = null,
    val hint: String? = null,
)
