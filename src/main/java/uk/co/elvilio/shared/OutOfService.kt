package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

/** A system's out-of-service state. */
@Serializable
data class OutOfService(val by: String? = null, val note: String? = null)
