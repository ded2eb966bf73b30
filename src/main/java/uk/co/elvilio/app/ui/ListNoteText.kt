package uk.co.elvilio.app.ui

/** A note shown above an option list: its tone, title, text and optional copyable text. */
data class ListNoteText(
    val tone: Tone,
    val title: String,
    val text: String = "",
    val copy: String? = null,
)
