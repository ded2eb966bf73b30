package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import uk.co.elvilio.shared.WhoseCredential
import uk.co.elvilio.shared.WhosePerson

/** The actions offered for a card's owner on the Whose screen, each only where the account's
 * role allows it. Marking lost or found is enabled only for native credentials. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.WhoseCardActions(
    ui: Ui,
    a: String,
    pe: WhosePerson,
    ctx: AccountCtx,
    c: WhoseCredential,
    action: MutableState<CardAction?>,
) {
    // Offered to every role, with no permission check.
    OutlinedButton(
        onClick = { ui.go(Screen.PersonPage(a, pe.id)) },
        content = { Text("Open this person's page") },
    )
    // Check needs simulate:run, separately from credentials:write, so an account may see it
    // without the card actions.
    if (ctx.can("simulate:run")) {
        OutlinedButton(
            onClick = { ui.go(Screen.Check(a, pe.id)) },
            content = { Text("Check it works here") },
        )
    }
    // These buttons only store a CardAction in action. Nothing about the card changes
    // here, and each one needs credentials:write.
    if (ctx.can("credentials:write")) {
        // Non-native cards still show Mark lost or found, but disabled. The returned note below
        // has no such check and is offered for any source.
        val isNative = c.source == "native"
        // Any state other than "lost" or "revoked", including an unrecognised one, gets Mark it
        // lost.
        when (c.state) {
            "lost" -> OutlinedButton(
                onClick = {
                    action.value =
                        CardAction(
                            credential = c.id,
                            what = "found",
                            title = "Found it?",
                            text = "It works again at once, as before: its dates, rules and description are unchanged. Give it back to them.",
                            done = "Found: it works again",
                        )
                },
                enabled = isNative,
                content = { Text("Mark it found") },
            )
            "revoked" -> Unit // revoked: nothing to offer here
            else -> OutlinedButton(
                onClick = {
                    action.value =
                        CardAction(
                            credential = c.id,
                            what = "lost",
                            title = "Mark it lost?",
                            text = "It's refused at every door at once, but stays theirs, with its dates and description, until it's found (Mark found…: it works again) or removed for good (Revoke, on their page in the web UI). Each step is in the audit log, and if anyone presents it meanwhile, Needs attention says so.",
                            done = "Lost: refused at every door",
                        )
                },
                enabled = isNative,
                content = { Text("Mark it lost") },
            )
        }
        // a card can also be noted as returned, for one that was handed in rather than reported
        // lost: a note only, never a change to the card itself
        if (c.state != "lost") {
            // Shown for every state but lost, revoked included, so a revoked card can still be
            // noted as returned.
            OutlinedButton(
                onClick = {
                    action.value =
                        CardAction(
                            credential = c.id,
                            what = "returned",
                            title = "Mark it returned?",
                            text = "For a card that was handed in, not reported lost, and that you give back to them. Nothing about the card changes; giving it back is noted in the audit log.",
                            done = "Noted",
                        )
                },
                content = { Text("Mark it returned") },
            )
        }
    }
}
