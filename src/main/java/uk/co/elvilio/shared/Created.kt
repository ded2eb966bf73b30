/*
 * Serializable result carrying one integer id, which decodes as 0 when absent.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

@Serializable
data class Created(val id: Int = 0)
