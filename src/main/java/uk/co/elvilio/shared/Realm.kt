/*
 * Serializable holder of an app, name and brand, each nullable and null when absent from input.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

@Serializable
data class Realm(
    val app: RealmApp? = null,
    val name: String? = null,
    val brand: Brand? = null,
)
