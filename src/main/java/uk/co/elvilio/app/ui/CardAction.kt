package uk.co.elvilio.app.ui

/**
 * A command on a credential waiting for its confirmation: what to run, the sheet's title and text,
 * and the message for when it is done.
 */
class CardAction(
    val credential: Int,
    val what: String,
    val title: String,
    val text: String,
    val done: String,
)
