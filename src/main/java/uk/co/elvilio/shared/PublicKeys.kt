/*
 * Holds one account's device and approval public keys, as returned by PhoneKeys.generate.
 */
package uk.co.elvilio.shared

data class PublicKeys(
    val device: String,
    val approval: String,
)
