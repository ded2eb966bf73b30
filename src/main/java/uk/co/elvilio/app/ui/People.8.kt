package uk.co.elvilio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import uk.co.elvilio.shared.Person
import uk.co.elvilio.shared.Whose

@Composable
private fun GiveCardDialog(
    person: Person,
    ui: Ui,
    ctx: AccountCtx,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
) {
    // Scratch is remembered so every field below keeps its value across recomposition; all dialog
    // state lives in it.
    val scratch = remember { Scratch() }
    val entry = scratch.giveCardEntry.first
    val secret = scratch.giveCardSecret.first.value
    var description by scratch.descriptionState
    var lastDay by scratch.lastDateState
    // Whether the card's value is generated at add; only a secret reader uses it.
    var generate by scratch.generateState
    var checked by scratch.checkedState
    var error by scratch.errorState
    var busy by scratch.busyState
    var pin by scratch.pinState

    fun check() {
        // Without a token there is nothing to look up, so Check does nothing.
        val tok = entry.token ?: return
        error = null
        // Busy is on during the look, which disables every button and field bound to it.
        launchLook(ui.scope, ui, { busy = it }, { error = it }) {
            // The result is stored with the token it was checked for, so it can later be matched
            // against the current token.
            checked = tok to ctx.admin.whose(tok)
        }
    }
    fun add() {
        error = null
        // The old error is cleared first so a retry does not keep showing the previous failure.
        ui.act(ctx.session, busy = { busy = it }, error = { error = it }) {
            // generate counts only for a secret reader. The result carries a PIN when one was generated;
            // otherwise the token, with any warning.
            val added = ctx.admin.addCredential(person.id, entry.type ?: "WG", entry.number.trim(), description,
                lastDay, secret && generate)
            if (added.pin != null) {
                // The PIN is shown once, in its own dialog below.
                pin = added.pin
            } else {
                // A warning replaces the usual note on how soon the change reaches the
                // controllers.
                val where = added.warning?.let { " Warning: $it" } ?: " Changes reach the controllers within about 30 seconds."
                ui.say("Added ${added.token}.$where")
                // The dialog closes before the caller refreshes.
                onDismiss()
                onDone()
            }
        }
    }
    // Full-width dialog, padded clear of the status bar.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp).statusBarsPadding()
            .clip(CutShape).background(ctx.p.paper),
        ) {
            Column(Modifier.padding(24.dp)) {
                Eyebrow("PERSON · CARD", color = ctx.p.deep)
                entry.token?.let {
                    Text(it, style = Mono.style(18), color = ctx.p.deep, modifier = Modifier.padding(top = 4.dp))
                }
                Spacer(Modifier.height(16.dp))
                // A secret reader picks the card kind; a new pick clears the last check.
                if (secret) CredentialTypeFilter(CARD_TYPES, entry.type) { entry.type = it; checked = null }
                Spacer(Modifier.height(16.dp))
                if (CardInput.fieldBacked(entry.type)) {
                    // The number field, with the kind's label and digits rule.
                    CardNumberWithSharon(entry.number, { entry.number = it; checked = null },
                        label = CardInput.fieldLabel(entry.type), digits = CardInput.digitsAllowed(entry.type),
                        enabled = !busy, ctx = ctx)
                } else {
                    // A card needs no number: the reader uses its own unique id. Say so, so an empty field
                    // is not mistaken for a thing still to be typed.
                    Text("No number needed — the reader uses this card's own ID.", color = ctx.p.ink2,
                        fontFamily = DmSans, style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(16.dp))
                // A result for some other token is treated as no result, so the chip never shows a
                // stale check.
                DeniedChip(checked?.takeIf { it.first == entry.token }?.second, compact = true)
                Spacer(Modifier.height(16.dp))
                sunkenField("DESCRIPTION (OPTIONAL)", description, onChange = { description = it }, enabled = !busy)
                Spacer(Modifier.height(14.dp))
                LastDatePicker(lastDay) { lastDay = it }
                // A secret reader can have the value generated for these kinds.
                if (secret && (entry.type == "APP_ISUN" || entry.type == "FOB_ELVILIO")) {
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(if (entry.type == "APP_ISUN") "Generate an app PIN for the person"
                            else "Make a fob number like a vendor's",
                            color = ctx.p.ink, fontFamily = DmSans, style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(1f))
                        // Flipping the switch also drops the last check, as any change to what
                        // will be added does.
                        Switch(checked = generate, enabled = !busy, onCheckedChange = { generate = it; checked = null })
                    }
                }
                // The notice and its spacing appear only while there is an error.
                error?.let { Spacer(Modifier.height(12.dp)); Notice(it) }
                Spacer(Modifier.height(20.dp))
                Row {
                    GhostButton("Dismiss", onDismiss, enabled = !busy)
                    Spacer(Modifier.weight(1f))
                    // Buttons are disabled, not hidden, while they cannot be used.
                    GhostButton("Check", ::check, enabled = !busy && entry.token != null && entry.number.isNotBlank())
                    Spacer(Modifier.width(8.dp))
                    // Add is blocked only when the check for the current token came back THEIRS;
                    // an unchecked card can still be added.
                    DeepButton(
                        when {
                            // The label reads Generating while a PIN kind or the generate switch
                            // is on, even when the reader is not secret and no value will be
                            // generated.
                            busy && (generate || entry.type == "PIN") -> "Generating…"
                            // A last day turns the action into a grant as well as an add.
                            lastDay != null -> "Grant + add"
                            else -> "Add"
                        },
                        ::add, enabled = !busy && entry.number.isNotBlank() &&
                            checked?.takeIf { it.first == entry.token }?.second != Whose.THEIRS,
                    )
                }
            }
        }
    }
    // Shows a generated app PIN once; Done closes the dialog and refreshes.
    pin?.let { p ->
        AlertDialog(
            onDismissRequest = { },
            containerColor = ctx.p.concrete,
            title = { Text("Card app PIN", color = ctx.p.ink, fontFamily = InstrumentSerif) },
            text = {
                Column {
                    Text("The PIN to give the person. Shown once.", color = ctx.p.ink2,
                        fontFamily = DmSans, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(10.dp))
                    // The PIN is selectable so it can also be copied by hand.
                    Text(p, color = ctx.p.deep, style = Mono.style(20), modifier = Modifier.selectable())
                }
            },
            dismissButton = {
                Copy("Copy") { ui.copy(p, "PIN") }
            },
            confirmButton = {
                DeepButton("Done", { pin = null; onDismiss(); onDone() })
            },
        )
    }
}
