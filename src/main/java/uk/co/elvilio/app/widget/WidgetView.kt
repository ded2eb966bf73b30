package uk.co.elvilio.app.widget

import kotlinx.serialization.Serializable

/**
 * The rendered content of one widget, cached per id in [WidgetStore].
 */
@Serializable
data class WidgetView(
    val title: String,
    val state: String = "",
    val tone: String = "muted",
    val detail: String = "",
    val banner: String = "",
    /** Epoch millis; 0 by default. */
    val at: Long = 0,
    val failed: String = "",
    val canOpen: Boolean = false,
    val tz: String = "",
    val short: String = "",
    val count: Int = 0,
)
