/*
 * Lays out one lookup result in a flow row: a line naming the item and its card number, then pills
 * for the credential's state and the holder's suspension.
 */
package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import uk.co.elvilio.shared.Whose
import uk.co.elvilio.shared.WhoseCredential
import uk.co.elvilio.shared.WhosePerson
import uk.co.elvilio.shared.Words

/**
 * The shape of the answer: what the credential is, its state, and whether its
 * holder is suspended.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.Chips(whose: Whose, credential: WhoseCredential, person: WhosePerson) {
    val type = if (whose.type == "WG") "card" else whose.type
    // Adds the trailing comma only when a description exists, so an empty one gives e.g. "(1234)"
    // rather than "(, 1234)".
    val name = if (credential.description.isNotEmpty()) "${credential.description}, " else ""
    Text("This $type " + "(" + name + "${whose.card})")
    val state = Words.CRED_STATE[credential.state] ?: credential.state
    // Any state other than "active" or "not_yet", including one with no label in Words.CRED_STATE,
    // is shown as bad.
    Pill(state, if (credential.state == "active") Tone.OK else if (credential.state == "not_yet") Tone.WARN else Tone.BAD)
    if (!person.active) Pill("They're suspended", Tone.BAD)
}
