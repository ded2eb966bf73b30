package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import uk.co.elvilio.shared.Person

/** One person's page: their details, their cards, where they can go, and the dialogs that act on them. **/
@Composable
private fun PersonPage(
    ui: Ui, ctx: AccountCtx, load: Loader<Person>, modifier: Modifier = Modifier, name: Boolean = false,
) {
    var pending by remember { mutableStateOf<CardAction?>(null) }
    // null while no suspend or reinstate is being asked; otherwise true to suspend, false to reinstate.
    var pendingSuspend by remember { mutableStateOf<Boolean?>(null) }
    var givingCard by remember { mutableStateOf(false) }
    // The id of the account this page belongs to.
    val baked = ctx.account.id
    Loaded(load, modifier) { p ->
        val now = System.currentTimeMillis() / 1000
        // Only people made here, at a site the user may write to, can be suspended from this page.
        val docks = ctx.me.canAt("people:write", p.site) && p.source == "native"
        val cards = ctx.can("credentials:write")
        val tokens = LocalTokens.current
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Scale.sp4),
            verticalArrangement = Arrangement.spacedBy(Scale.sp3),
        ) {
            Panel(Modifier.fillMaxWidth()) {
                // Who they are, and whether they can swipe at all.
                PersonField("Person", if (name) p.display else null, tokens.edge) { PersonHead(p) }
                PersonField("Status", null, tokens.edge) {
                    Row(horizontalArrangement = Arrangement.spacedBy(Scale.sp3),
                        verticalAlignment = Alignment.CenterVertically) {
                        PersonStatusLine(p, tokens, now)
                        // This sets true when they are not suspended and false when they are, so
                        // on a suspended person it asks to reinstate.
                        if (docks) Button("Suspend", size = Size.sm, fullWidth = false, onClick = {
                            pendingSuspend = !p.suspended
                        })
                    }
                }
            }
            // Cards that have not been removed.
            val live = p.credentials.filter { !it.removed }
            Panel(Modifier.fillMaxWidth()) {
                // The cards that swipe them in.
                val open = CredentialsPanel(
                    cards = live,
                    cardsOk = cards,
                    onIssue = { givingCard = true },
                    needsSite = "This person needs a site before a card can be given them.",
                    empty = "None. Their PIN is the way in.",
                    letItGo = { pending = CardAction.Release(it) },
                    activateTitle = "Switches the swipe on at the terminal, where the card lies.",
                    revoke = { pending = CardAction.Revoke(it) },
                )
                if (cards) {
                    HorizontalDivider(color = tokens.edge)
                    CredentialViewAccess(p, compact = true)
                    HorizontalDivider(color = tokens.edge)
                    open()
                }
            }
            // Where the rules let this person go.
            if (ctx.can("rules:read")) WhereTheyCanGo(ui, ctx, p, hasCards = live.isNotEmpty())
        }
        // Suspending refuses every credential they hold, at every reader, until it is put back.
        val suspending = pendingSuspend
        // The state is read once into a local, so the whole dialog works from one value.
        suspending?.let { active ->
            val name = p.display?.ifEmpty { null } ?: p.id
            val title = if (active) "Suspend $name?" else "Reinstate $name?"
            val body = if (active) {
                "Every card and PIN of theirs is refused at once, whatever the rules say, until " +
                    "they are reinstated."
            } else "Their cards and PINs work again, as the rules say."
            val confirm = if (active) "Suspend" else "Reinstate"
            // There are no keys because the lambda only clears state.
            val onDismiss: () -> Unit = remember { { pendingSuspend = null } }
            // Keyed on the person, the direction and the loader, so a confirm always acts on the
            // values shown. It clears pendingSuspend before acting so the dialog closes at once,
            // and it refreshes afterwards so the status line catches up.
            val onConfirm: (String) -> Unit = remember(ui, ctx, active, load, p) {
                { _ -> pendingSuspend = null
                    ui.act(ctx.session, if (active) "Suspended" else "Reinstated", onDone = load.refresh) {
                        suspendUserAction(ctx, p, active)
                    }
                }
            }
            ConfirmDialog(title, body, confirm, onDismiss, fold = active, onConfirm = onConfirm)
        }
        // Only one card action is asked at a time. Dismissing clears it, and load.refresh reloads
        // the person once it is done.
        pending?.let { act ->
            val onDismiss: () -> Unit = remember { { pending = null } }
            CardActionDialog(ui, ctx, act, onDismiss, load.refresh)
        }
        // This stays open until dismissed, and load.refresh shows the new card.
        if (givingCard) {
            val onDismiss: () -> Unit = remember { { givingCard = false } }
            GiveCardDialog(ui, ctx, p, onDismiss, load.refresh)
        }
    }
}
