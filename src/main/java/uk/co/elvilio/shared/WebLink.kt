/*
 * Serializable wrapper holding a single URL string for kotlinx.serialization.
 */
package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

@Serializable
data class WebLink(val url: String)
