/*
 * Serializable battery record holding an optional mv reading and a state string, both defaulted.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

@Serializable
data class Battery(val mv: Int? = null, val state: String = "")
