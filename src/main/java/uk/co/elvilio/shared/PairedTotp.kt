/*
 * Serializable TOTP settings: a secret, plus a digit count and period that default to 6 and 30.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

@Serializable
data class PairedTotp(
    val secret: String,
    val digits: Int = 6,
    val period: Int = 30,
)
