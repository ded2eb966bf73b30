/*
 * Serializable holder of three boolean door flags, each defaulting to false, so absent fields
 * decode as false.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

@Serializable
data class DoorCan(
    val operate: Boolean = false,
    val open: Boolean = false,
    val check: Boolean = false,
)
