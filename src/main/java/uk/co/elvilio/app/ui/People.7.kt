package uk.co.elvilio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import uk.co.elvilio.shared.Person
import uk.co.elvilio.shared.Whose
import uk.co.elvilio.shared.Words

// Dialog that gives a person a card or a PIN: a card is looked up first, a PIN is
// added directly, and a generated PIN is shown once afterwards.
@Composable
private fun GiveCardDialog(
    ui: Ui,
    ctx: AccountCtx,
    person: Person,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
) {
    val ctx0 = LocalContext.current
    // An empty display name falls back to the id, the same as a missing one.
    val who = person.display?.ifEmpty { null } ?: person.id

    val setupState = rememberCardSetup(ui, ctx)
    val setup = setupState.value
    // Empty until the card setup has loaded, so no type can match before then.
    val creds = setup?.second?.types.orEmpty()

    val e = remember { CardEntry() }
    // With no type chosen, or before setup has loaded, kind is null and the entry is treated as a
    // card.
    val kind = creds.firstOrNull { it.code == e.type }
    val isPin = kind?.secret == true
    val genPin = remember { mutableStateOf(false) }
    val desc = remember { mutableStateOf("") }
    val lastDay = remember { mutableStateOf<Long?>(null) } // the last site-day it works
    val checked = remember { mutableStateOf<Pair<String, Whose>?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val newPin = remember { mutableStateOf<String?>(null) }

    // The lookup answer, only if it is for the current token; its holder only while
    // the credential is known and not revoked.
    val whose = checked.value?.takeIf { it.first == e.token }?.second
    // A revoked or missing credential leaves the holder null, so such a card counts as nobody's
    // and the add button is offered.
    val holder = whose?.person?.takeIf {
        whose.credential != null && whose.credential?.state != "revoked"
    }

    // Handed to the card reader only for a card, and only while no new PIN is shown.
    val credNonce = setup?.first?.takeIf { !isPin && newPin.value == null }

    // A card read without a serial number.
    val onNoSerial = remember {
        {
            err.value = "That card gave no serial number"
        }
    }
    // Keyed on ui and ctx so the callback is rebuilt when they change; the entry is remembered for
    // the dialog's life and needs no key.
    val onCard = remember(ui, ctx) {
        { uid: String, n: String ->
            e.read = uid
            // A card read fills in the number and starts the lookup at once, without pressing the
            // check button.
            e.number = n
            doCheck(e, ui, err, busy, ctx, checked)
        }
    }
    NfcCards(ui, credNonce, onNoSerial, onCard)

    // While a new PIN is shown, credNonce is null, so no card reader nonce is handed out.
    if (newPin.value != null) {
        // A new PIN is shown once; the dialog only closes through its button.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("PIN for $who", style = MaterialTheme.typography.titleLarge) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(Scale.sp3)) {
                    Text(
                        "Give it to the person now. It is not shown again: it is kept " +
                            "only as a keyed hash."
                    )
                    Text(
                        newPin.value!!,
                        style = MaterialTheme.typography.headlineMedium,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            },
            confirmButton = {
                Button(onClick = { newPin.value = null; onDismiss(); onDone() }) {
                    Text(pinConfirmLabel)
                }
            },
        )
        // Only the PIN dialog is composed while a new PIN is shown.
        return
    }

    val tokens = LocalTokens.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add a card or PIN for $who", style = MaterialTheme.typography.titleLarge) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(Scale.sp3),
            ) {
                // The reader is on only for cards, and the number field is locked while a PIN is
                // generated.
                CardFields(
                    setup, creds, e,
                    !isPin, if (isPin) "PIN" else "Card number",
                    !isPin || !genPin.value,
                )
                if (isPin) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = genPin.value, onCheckedChange = { genPin.value = it })
                        Text("Generate a PIN", Modifier.clickable { genPin.value = !genPin.value })
                    }
                    Small("A generated PIN is random, unique and shown once, so you can pass it on.")
                }
                // An optional description, at most 60 characters.
                OutlinedTextField(
                    value = desc.value,
                    onValueChange = { desc.value = it.take(60) },
                    modifier = Modifier.fillMaxWidth(),
                    label = fieldLabel,
                    supportingText = fieldSupporting,
                    singleLine = true,
                )
                Column(verticalArrangement = Arrangement.spacedBy(Scale.sp1)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Scale.sp2),
                    ) {
                        // Picks the last day, in the site's time zone.
                        OutlinedButton(
                            onClick = {
                                pickDayEnd(ctx0, ctx.fmt.zoneId, lastDay.value, true) {
                                    lastDay.value = it.toLong()
                                }
                            },
                        ) { Text(siteDayLabel(lastDay.value, ctx)) }
                        if (lastDay.value != null) {
                            TextButton(
                                onClick = { lastDay.value = null },
                            ) { Text(clearDayLabel) }
                        }
                    }
                    Small("Site time (${ctx.fmt.zoneId.id}). It works until the end of its last day.")
                }
                if (busy.value) {
                    // For a card with no answer yet the wait is a lookup; once answered, or for a
                    // PIN, it is the add.
                    Small(if (whose == null && !isPin) "Looking it up…" else "Adding…")
                }
                err.value?.let { Text(it, color = tokens.bad) }

                // The lookup answer for a card.
                if (!isPin) {
                    // The same-person check comes first; otherwise a card already held by this
                    // person would be reported as someone else's.
                    when {
                        // Not looked up yet.
                        whose == null -> Unit
                        // Held by this person already.
                        holder?.id == person.id -> Text(
                            "$who already has this card (${whose.card}).",
                            color = tokens.bad,
                        )
                        // Held by someone else.
                        holder != null -> Text(
                            "This card (${whose.card}) is ${holder.display?.ifEmpty { null } ?: holder.id}'s " +
                                "(${Words.CRED_STATE[whose.credential?.state] ?: whose.credential?.state}). " +
                                "Take it off them first, in the web UI.",
                            color = tokens.bad,
                        )
                        // Nobody's card: say what adding it gives.
                        else -> {
                            AllClear("Not anyone's card here.")
                            // A description of only spaces counts as none in the summary.
                            val dstr = desc.value.trim().ifEmpty { null }
                            val until = lastDay.value
                            // The day shown is the one holding the value just below the stored
                            // end, so an end on a day boundary names the day it closes, not the
                            // next one.
                            val tail = if (until != null) ", until the end of " +
                                ctx.fmt.day(until - 1) else ""
                            Text(
                                "Gives $who the card ${whose.card}" +
                                    (dstr?.let { ", “$it”" } ?: "") + tail + ". It works " +
                                    "at once, as the rules for them say.",
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (isPin) {
                // A PIN is added with no lookup: it needs a typed value unless one is generated.
                Button(
                    onClick = {
                        doAdd(ui, ctx, err, busy, person, e, isPin, onDismiss, onDone, desc, lastDay, genPin, newPin)
                    },
                    enabled = !busy.value && (genPin.value || e.number.isNotBlank()),
                ) { Text(addSecretLabel) }
            } else if (whose != null && holder == null) {
                // Looked up and nobody's card: add it.
                Button(
                    onClick = {
                        doAdd(ui, ctx, err, busy, person, e, isPin, onDismiss, onDone, desc, lastDay, genPin, newPin)
                    },
                    enabled = !busy.value,
                ) { Text(addLabel) }
            } else {
                // Otherwise look the card up.
                Button(
                    onClick = { doCheck(e, ui, err, busy, ctx, checked) },
                    enabled = !busy.value && e.number.isNotBlank() && e.type != null,
                ) { Text(checkLabel) }
            }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) { Text(cancelLabel) }
        },
    )
}
