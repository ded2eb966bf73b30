/*
 * Renders a person's detail card as one column: an optional heading, their ID and responder pill,
 * at most one status warning, source, email and dates, their groups, then action buttons. The
 * status checks run in a fixed order, so one message wins over the others. Suspending only raises
 * the shared asking flag. Event and access-check buttons navigate through ui.go for this account
 * and personId.
 */
package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import uk.co.elvilio.shared.Person

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun Person.DetailsSection(showName: Boolean, ctx: AccountCtx, tokens: Tokens, now: Long,
        asking: MutableState<Boolean>, ui: Ui, personId: String, editable: Boolean) {
    Column(Modifier.padding(Scale.sp4), verticalArrangement = Arrangement.spacedBy(Scale.sp2)) {
        // The heading falls back to the ID when display is null or empty.
        if (showName) Text(display.takeUnless { it.isNullOrEmpty() } ?: id, style = MaterialTheme.typography.titleLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Scale.sp2),
                verticalArrangement = Arrangement.spacedBy(Scale.sp1)) {
            FlowItems(tokens)
        }
        // Only the first matching case shows: suspension first, then a validTo before now, then a
        // validFrom after now. For example, an inactive person whose validTo has passed sees only
        // the suspension line.
        if (!active) {
            Text("Suspended: every card and PIN is refused, whatever the rules say.", color = tokens.bad)
        } else if (validTo != null && validTo < now) {
            Text("Their last day was ${ctx.fmt.day(validTo)}: every card and PIN is refused.",
                    color = tokens.bad)
        } else if (validFrom != null && validFrom > now) {
            Text("Their first day is ${ctx.fmt.day(validFrom)}: refused until then.",
                    color = tokens.warn)
        }
        // Any source other than "native" is named through SOURCE, or by its raw key when SOURCE
        // has no entry for it.
        if (source != "native") Small("Managed by External (${SOURCE[source] ?: source}): changed there.")
        if (!email.isNullOrEmpty()) Small(email)
        // Joins whichever bounds exist: only validTo gives "until <day>", and both give "From
        // <day> until <day>".
        if (validFrom != null || validTo != null)
            Small(listOfNotNull(validFrom?.let { "From "+ctx.fmt.day(it) },
                    validTo?.let { "until "+ctx.fmt.day(it) }).joinToString(" "))
        Text("Groups", style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = Scale.sp1))
        // An empty group list prints "None" instead of an empty row.
        if (groups.isEmpty()) Small("None") else
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) { GroupChips() }
        FlowRow(Modifier.padding(top = Scale.sp2), horizontalArrangement = Arrangement.spacedBy(Scale.sp2),
                verticalArrangement = Arrangement.spacedBy(Scale.sp2)) {
            Actions(ctx, ui, personId, editable, asking, tokens)
        }
        // Writers who cannot edit here are told where the change has to be made
        if (ctx.can("people:write") && !editable) Small(
                if (source != "native") "Suspended or reinstated in ${SOURCE[source] ?: source}."
                else "Changed by the admins of the site that manages them.")
    }
}

/** Their ID, and whether they are a responder, whom a lockdown lets through. */
@Composable
private fun Person.FlowItems(tokens: Tokens) {
    Text(id, color = tokens.muted)
    if (responder) Pill("Responder", Tone.WARN)
}

/** One tag per group they are in. */
@Composable
private fun Person.GroupChips() = groups.forEach { Tag(it) }

/**
 * What can be done from their page: suspend or reinstate them where [editable], and their events or an access
 * check for the person [personId], where the account may.
 */
@Composable
private fun Person.Actions(ctx: AccountCtx, ui: Ui, personId: String, editable: Boolean,
        asking: MutableState<Boolean>, tokens: Tokens) {
    // Suspending or reinstating does not happen here; the button only sets the shared asking flag
    // for the caller to confirm. The label and colour follow active.
    if (editable) OutlinedButton({ asking.value = true }) {
        Text(if (active) "Suspend…" else "Reinstate…", color = if (active) tokens.bad else tokens.text)
    }
    // Each navigation button appears only with its permission and carries the account ID and
    // personId.
    if (ctx.can("events:read")) OutlinedButton({ ui.go(Screen.Events(ctx.account.id, person = personId)) }) { Text("Their events") }
    if (ctx.can("simulate:run")) OutlinedButton({ ui.go(Screen.Check(ctx.account.id, person = personId)) }) { Text("Check access") }
}
