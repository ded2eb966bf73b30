package uk.co.elvilio.app.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import uk.co.elvilio.shared.ElvilioApi
import uk.co.elvilio.shared.PersonHit

/**
 * The people screen: a person search. In the two-pane layout the chosen person's page opens
 * beside the search instead of navigating away.
 */
@Composable
fun PeopleScreen(ui: Ui, ctx: AccountCtx) {
    val two = LocalLayout.current.twoPane
    // The person open in the detail pane, or null when none is chosen.
    // Held here rather than in TwoPanes so the frame's path can reflect it.
    var chosen by rememberSaveable { mutableStateOf<String?>(null) }
    // The detail path is used only in two-pane mode with someone chosen. Otherwise the path is
    // "people", even if a choice saved from two-pane mode survives.
    val path = chosen?.takeIf { two }?.let { "person/" + ElvilioApi.enc(it) } ?: "people"
    ScreenFrame(ui, "People", ctx, path, two = two) { pad ->
        if (!two) {
            // Single pane: picking a hit navigates to the person's own page.
            PersonSearch(ui, ctx, modifier = Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()), onPick = remember(ui, ctx) { { p: PersonHit -> ui.go(Screen.PersonPage(ctx.account.id, p.id)) } })
        } else {
            // Two panes: the search stays on the left and the chosen person's page opens beside it.
            TwoPanes(Modifier.padding(pad),
                list = {
                    PersonSearch(ui, ctx, modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()), onPick = remember(ui, ctx, chosen) { { p: PersonHit -> chosen = p.id } })
                },
                detail = {
                    // Keyed on the chosen person so opening someone new never shows the last one's page.
                    chosen?.let { id ->
                        val l = rememberLoad(ui, ctx.account.id, id) { ctx.admin.person(id) }
                        PersonPage(ui, ctx, load = l, modifier = Modifier.fillMaxSize())
                    }
                })
        }
    }
}

/**
 * The confirm dialog for a [CardAction], with an optional note; confirming dismisses the dialog
 * and runs the action.
 */
@Composable
private fun CardActionDialog(ui: Ui, ctx: AccountCtx, act: CardAction, onDismiss: () -> Unit, onDone: () -> Unit) {
    // Keyed on every captured value, so the callback stays stable across recompositions yet picks
    // up a new act or onDone.
    val send: (String) -> Unit = remember(onDismiss, ui, ctx, act, onDone) { { note ->
        onDismiss()
        ui.act(ctx.session, act.done, onDone = onDone) {
            ctx.session.memberCompanion.cardAction(cardId = act.id, action = act.what, reason = act.reason, displayText = note, account = ctx.account)
        }
    } }
    // A title like "Report lost?" yields the button label "Report lost". Only the "lost" action is
    // styled as destructive.
    ConfirmDialog(
        title = act.title, body = act.text, confirmLabel = act.title.removeSuffix("?"), onDismiss = onDismiss,
        destructive = act.what == "lost", noteLabel = "Note (optional)", onNote = send,
    )
}

/**
 * A single person's page. The title is their display name when non-empty, otherwise their id.
 */
@Composable
fun PersonScreen(ui: Ui, ctx: AccountCtx, id: String) {
    val l = rememberLoad(ui, ctx.account.id, id) { ctx.admin.person(id) }
    val person = l.value
    // Falls back to the id when display is empty, and to "Person" while nothing is loaded.
    val title = person?.display?.takeIf { it.isNotEmpty() } ?: person?.id ?: "Person"
    ScreenFrame(ui, title, ctx, "person/" + ElvilioApi.enc(id), l.refresh) { pad ->
        PersonPage(ui, ctx, load = l, modifier = Modifier.padding(pad))
    }
}

/**
 * A person search box with its hits. Picking a hit calls [onPick]; each hit also links to that
 * person's events.
 */
@Composable
fun PersonSearch(ui: Ui, ctx: AccountCtx, label: String? = null, modifier: Modifier, chosen: String? = null, onPick: (PersonHit) -> Unit) {
    var q by rememberSaveable { mutableStateOf("") }
    var hits by remember { mutableStateOf<List<PersonHit>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each change to q cancels the previous run, so the delay acts as a debounce. The first
    // composition searches the empty query after the same delay.
    LaunchedEffect(q) {
        // Debounce keystrokes so a typing burst fires one request.
        delay(350)
        // runCatching also catches the CancellationException thrown when q changes mid-request.
        // That case is skipped, so a superseded search leaves the current hits and error
        // untouched.
        runCatching { ctx.admin.searchPeopleBy(q).hits }
            .onSuccess { hits = it; error = null }
            .onFailure { e -> if (e !is CancellationException) { error = e.toString(); hits = null } }
    }
    Column(modifier) {
        OutlinedTextField(value = q, onValueChange = { q = it }, label = { Text(label ?: "Search people") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        error?.let { Text(it) }
        hits?.forEach { p ->
            Row(Modifier.fillMaxWidth()) {
                TextButton(onClick = { onPick(p) }) {
                    // A null chosen never matches, so no hit is bold.
                    Text(p.id, fontWeight = if (p.id == chosen) FontWeight.Bold else null)
                }
                TextButton(onClick = { ui.go(Screen.Events(ctx.account.id, person = p.id)) }) {
                    Text("Events")
                }
            }
        }
    }
}
