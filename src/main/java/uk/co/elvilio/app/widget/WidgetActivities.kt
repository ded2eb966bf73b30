package uk.co.elvilio.app.widget

import uk.co.elvilio.shared.ApiException
import uk.co.elvilio.shared.PhoneRemovedException

/** Turns a failure into words to show the user. */

fun widgetWords(e: Throwable): String = when (e) {
    is ApiException -> if (e.code == "stepup_required") "It asks you to confirm it's you: open it in the app." else e.message
    is PhoneRemovedException -> e.message ?: "This phone isn't paired any more"
    else -> "Can't reach the server just now. Check the phone's connection and try again."
}
