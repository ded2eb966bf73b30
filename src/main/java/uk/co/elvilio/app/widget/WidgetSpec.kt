package uk.co.elvilio.app.widget

import kotlinx.serialization.Serializable

/**
 * What a home-screen widget points at, per widget.
 */
@Serializable
data class WidgetSpec(
    val kind: String,
    val account: String,  // key of the account in the store
    val site: Int?,
    val door: Int? = null,  // which door this opens; null when it opens none
    val name: String = "",  // shown in the prompt and the toast
)
