/*
 * Draws the account's home screen and the screens it leads to: approvals, notifications and what
 * needs attention. Each screen gets its data through rememberLoad, which takes a key, a repeat
 * interval and a loader lambda; most screens draw the result through Loaded, but the home screen
 * reads load.value directly so it can draw before the first result arrives. Renaming, approving
 * and refusing all go through ui.act, which receives a busy setter and a completion callback. On
 * the approvals screen one busy flag is shared by every card, so while it is set each card
 * disables its field and buttons. Navigation is done with ui.go and a Screen value that carries
 * the account id.
 */
package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import uk.co.elvilio.app.R
import uk.co.elvilio.app.Shortcuts
import uk.co.elvilio.app.widget.WidgetSpec
import uk.co.elvilio.shared.Account
import uk.co.elvilio.shared.Alert
import uk.co.elvilio.shared.Approval
import uk.co.elvilio.shared.InboxItem
import kotlin.math.max

/** An alert that still counts towards what needs attention: a bad or warning one nobody has answered. */
fun Alert.counted(): Boolean = (severity == "bad" || severity == "warn") && response == null

/** A label over a large value, tinted by [tone] when there is one. */
@Composable
internal fun StatTile(label: String, value: String, tone: Tone?, modifier: Modifier = Modifier, onClick: (() -> Unit)?) {
    val t = LocalTokens.current
    Panel(modifier, onClick = onClick) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = Scale.sp4, vertical = Scale.sp3),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(label, color = t.text, maxLines = 2, style = MaterialTheme.typography.bodySmall)
            // With no tone the value is drawn in the muted token colour, otherwise in the tone's
            // colour. The value is held to one line so a long value cannot make the tile taller,
            // while the label may wrap to two lines.
            Text(value, color = if (tone == null) t.muted else toneColor(tone), maxLines = 1,
                style = MaterialTheme.typography.displaySmall)
        }
    }
}

/** Account home: the organisation, what needs attention, then a directory of everything the account
 *  can reach. A row appears only when the account can reach it. */
@Composable fun HomeScreen(ui: Ui, ctx: AccountCtx) {
    // Keep the launcher shortcuts in step with this account and what it may do.
    val appContext = LocalContext.current.applicationContext
    // Keyed on the account id and the site id, so the effect runs again only when one of them
    // changes, not on every recomposition. The permission check is passed as a lambda, so
    // Shortcuts can ask about each shortcut itself.
    LaunchedEffect(ctx.account.id, ctx.siteId) {
        Shortcuts.set(appContext, ctx.account.id, ctx.siteId) { ctx.can(it) }
    }
    // Keyed on account and site and given a 30-second interval. Its refresh goes to ScreenFrame.
    // Its value stays null until the first result, and the null checks below depend on that.
    val load = rememberLoad(ui, ctx.account.id, ctx.siteId, every = 30_000L) { loadHome(ui, ctx) }
    // Kept as a MutableState object rather than a delegated var because it is passed into
    // HomeItemContent, which can set it.
    val pickSite = remember { mutableStateOf(false) }
    var rename by remember { mutableStateOf(false) }
    val a = ctx.account.id
    // Approvals go to the approver account when ui.approverOf finds one, and otherwise to this
    // account. For example, an account whose approver has id X opens Screen.Approvals(X).
    val approvalsAt = ui.approverOf(ctx.account)?.id ?: a
    val t = LocalTokens.current

    // An organisation with no name is titled "elvilio".
    ScreenFrame(ui, ctx.account.orgName.ifEmpty { "elvilio" }, ctx, "dashboard", load.refresh, menu = { close ->
        DropdownMenuItem(text = { Text("One-time codes") }, onClick = { close(); ui.go(Screen.Codes) })
        DropdownMenuItem(text = { Text("Rename this phone") }, onClick = { close(); rename = true })
        // Pin the active site as a widget on the Home screen.
        ctx.site?.let { s ->
            DropdownMenuItem(text = { Text("Add this site to the Home screen") }, onClick = {
                close(); putOnHomeScreen(ui, WidgetSpec(kind = "site", account = ctx.account.id, site = s.id, name = s.name))
            })
        }
        // Back to the list of organisations.
        DropdownMenuItem(text = { Text("Back to my organisations") }, onClick = { close(); ui.home() })
    }) { pad ->
        val d = load.value
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(bottom = Scale.sp5)) {
            // The organisation and its site; tapping it offers the other sites.
            item { HomeItemContent(ctx, t, pickSite, ui)(this) }

            // d?.lockdown is null both while loading and when no lockdown is on, so this row
            // appears only once data has arrived and shows a lockdown.
            if (d?.lockdown != null) {
                item { LockdownItem(d, t, ui, a, ctx).invoke(this) }
            }

            // The approvals row needs loaded data with at least one approval; an empty list shows
            // nothing here.
            if (d != null && d.approvals.isNotEmpty()) {
                item { HomeApprovalsItem(t, ui, approvalsAt, d) }
            }

            // The tiles show whenever the permission allows, even before data arrives; the counts
            // read "–" until then.
            if (ctx.can("nodes:read")) item { HomeStatsRow(d, ui, a) }

            // Fixed headings; each lists whatever the account can reach and is dropped when empty.
            val sections: List<Pair<String, List<Entry>>> = listOf(
                "Now" to listOfNotNull(
                    if (ctx.can("nodes:read")) Entry("Needs attention",
                        "What is wrong, and what has been answered",
                        R.drawable.ic_web_history, Screen.Attention(a), d?.attention, d?.bad == true, true)
                    else null,
                    // Hidden only for an account signing in as itself whose approvals come here already.
                    if (ctx.me.source == "account" && approvalsAt == a) null else Entry(
                        "Approvals", "Sign-ins and confirmations waiting for this phone",
                        R.drawable.ic_web_shield_check, Screen.Approvals(approvalsAt),
                        badge = d?.approvals?.size, counts = true),
                    Entry("Notifications", "What your organisation sent to this phone",
                        R.drawable.ic_web_bell, Screen.Inbox(a)),
                ),
                "Doors" to listOfNotNull(
                    if (ctx.can("rules:read|doors:open")) Entry("Doors", "Their state now; Open once, and overrides",
                        R.drawable.ic_web_door, Screen.Doors(a)) else null,
                    Entry("Lockdown", if (d?.lockdown != null) "One is on now" else "Start one, see what it covers, end it",
                        R.drawable.ic_web_lock, Screen.Lockdown(a)),
                ),
                "People" to listOfNotNull(
                    if (ctx.can("people:read")) Entry("People", "Find someone; their cards, groups and dates",
                        R.drawable.ic_web_id_badge, Screen.People(a)) else null,
                    if (ctx.can("people:read") && ctx.can("credentials:write|credentials:reveal")) Entry(
                        "Whose card is this?", "Hold a card to the phone",
                        R.drawable.ic_web_card, Screen.Whose(a)) else null,
                    // People lists names and groups; Check asks whether someone can get through a door, and why not.
                    if (ctx.can("simulate:run")) Entry(
                        "Check access", "Can they get in here, and why not",
                        R.drawable.ic_web_shield_check, Screen.Check(a)) else null,
                ),
                "Activity" to listOfNotNull(
                    if (ctx.can("events:read")) Entry("Events", "At the doors, as they happen; each in full",
                        R.drawable.ic_web_activity, Screen.Events(a)) else null,
                    if (ctx.can("nodes:read")) Entry("Controllers", "Online, last seen, clock battery",
                        R.drawable.ic_web_chip, Screen.Controllers(a)) else null,
                    if (ctx.can("audit:read")) Entry("Audit log", "Every change and sign-in: who, what, when",
                        R.drawable.ic_web_doc, Screen.Audit(a)) else null,
                ),
            )

            // Empty sections are filtered out before indexing, so index 0 is always the first
            // visible section. For example, if the account lacks people:read and simulate:run,
            // People is dropped and Activity becomes index 2.
            for ((index, pair) in sections.filter { it.second.isNotEmpty() }.withIndex()) {
                val (heading, entries) = pair
                // Each item is keyed by its heading, and the headings are unique in the fixed
                // list. This lets LazyColumn keep each band as its own item when sections above it
                // appear or disappear.
                item(key = "section:$heading") { SectionBand(index, heading, entries, ui) }
            }

            item { Spacer(Modifier.height(Scale.sp5)) }
        }
    }

    if (rename) {
        // The store holds the freshest copy of the account; fall back to the one this screen was opened with.
        val account = ui.graph.store.get(a) ?: ctx.account
        // Finishing or cancelling sets rename to false, which removes the dialog on the next
        // composition.
        RenamePhoneDialog(ui, account) { rename = false }
    }
}

/** One heading of the directory and its entries, drawn as one card of rows. */
@Composable
private fun SectionBand(index: Int, heading: String, entries: List<Entry>, ui: Ui) {
    // Only the first visible band gets the smaller sp4 top padding; every later band gets sp5 to
    // set it apart from the one above.
    Column(Modifier.padding(start = Scale.sp4, top = if (index == 0) Scale.sp4 else Scale.sp5, end = Scale.sp4),
        verticalArrangement = Arrangement.spacedBy(Scale.sp2)) {
        SectionTitle(heading)
        Column {
            // The first and last flags passed to cardRow let a band's rows draw as one card. A
            // single entry is both first and last.
            entries.forEachIndexed { i, e ->
                Line(e.title, cardRow(Modifier, i == 0, i == entries.lastIndex, false), icon = e.icon,
                    onRow = { ui.go(e.screen) }, detail = { EntryTrailing(e) }) { Small(e.note) }
            }
        }
    }
}

/** Renames this phone as the organisation sees it, starting from its current name. */
@Composable
fun RenamePhoneDialog(ui: Ui, account: Account, onDismiss: () -> Unit) {
    // Filled from account.phoneName only once. The remember has no key, so a later change to the
    // account does not overwrite what has been typed.
    var name by remember { mutableStateOf(account.phoneName) }
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Rename this phone") },
        text = { OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true) },
        confirmButton = {
            Button({
                // The name is trimmed before it is sent, and Rename is disabled while the name is
                // blank or a request is busy. So a name made only of spaces never reaches
                // renameAccountPhone, and the session used is the one ui.graph.sessions gives for
                // this account.
                ui.act(done = "Renamed", busy = { busy = it }, onDone = onDismiss) {
                    renameAccountPhone(ui.graph.sessions.of(account), name.trim(), ui, account)
                }
            }, enabled = name.isNotBlank() && !busy) { Text("Rename") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
    )
}

/** Sign-ins and confirmations waiting for this phone, with a countdown ticking every second. */
@Composable fun ApprovalsScreen(ui: Ui, ctx: AccountCtx) {
    // Keyed only on the account and given a 3-second interval, much shorter than the 30 seconds
    // used by the home and inbox screens.
    val load = rememberLoad(ui, ctx.account.id, every = 3_000L) { ctx.session.approvals() }
    // Whole seconds since the epoch. expiresAt is subtracted from this value and shown as seconds,
    // so both must use the same unit.
    var now by remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // Keyed on Unit, so the loop starts once and stops when the screen leaves composition. Each
    // pass updates now, which redraws every card's countdown, then suspends for a second.
    LaunchedEffect(Unit) {
        while (true) {
            now = System.currentTimeMillis() / 1000
            delay(1000L)
        }
    }
    // One flag shared by all cards, so while any answer is being sent, every card's field and
    // buttons are disabled.
    var busy by remember { mutableStateOf(false) }
    ScreenFrame(ui, "Approvals", refresh = load.refresh) { pad ->
        Loaded(load, Modifier.padding(pad)) { approvals ->
            if (approvals.isEmpty()) {
                Small("Nothing is waiting for this phone.", modifier = Modifier.padding(Scale.sp4))
            } else {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(Scale.sp4),
                    verticalArrangement = Arrangement.spacedBy(Scale.sp3)) {
                    // Keyed by approval id, so each card keeps its own typed digits when approvals
                    // before it are added or removed.
                    items(approvals, key = { it.id }) { ap ->
                        ApprovalCard(ui, ctx, ap, now, busy, { busy = it }, load.refresh)
                    }
                }
            }
        }
    }
}

/** One approval. Approving needs the two-digit number typed in; refusing needs nothing. */
@Composable
private fun ApprovalCard(
    ui: Ui,
    ctx: AccountCtx,
    ap: Approval,
    now: Long,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    refresh: () -> Unit,
) {
    // Keyed on ap.id, so the typed digits and the focus requester belong to one approval and start
    // fresh if the slot shows another one.
    var typed by remember(ap.id) { mutableStateOf("") }
    val focus = remember(ap.id) { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    LaunchedEffect(ap.id) {
        focus.requestFocus()
        keyboard?.show()
    }
    // Gives a number only when exactly two characters have been typed. "7" gives null and "07"
    // gives 7, so a leading zero is sent as the integer value.
    val number = typed.toIntOrNull()?.takeIf { typed.length == 2 }
    val approve = {
        if (number != null && !busy) {
            // Passing the typed number approves the request. Once ui.act completes, refresh
            // reloads the list.
            ui.act(done = "Sent", busy = setBusy, onDone = refresh) { ctx.session.answer(ap, number, ui.activity.locker) }
        }
    }
    Panel(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(Scale.sp4), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(ap.text, style = MaterialTheme.typography.titleMedium)
            if (ap.browser.isNotEmpty()) Small("Browser: " + ap.browser)
            if (ap.where.isNotEmpty()) Small("From: " + ap.where)
            ap.at?.let { Small("Asked " + ctx.fmt.short(it)) }
            // Clamped at zero so an expired request shows "0 s left" instead of a negative count.
            // With expiresAt 1000 and now 1012 it shows 0, and with expiresAt 1030 it shows 18.
            ap.expiresAt?.let { Small("${max(0L, it - now)} s left") }
            OutlinedTextField(
                value = typed,
                onValueChange = { v -> typed = v.filter { it.isDigit() }.take(2) },
                modifier = Modifier.fillMaxWidth().padding(top = Scale.sp2).focusRequester(focus),
                enabled = !busy,
                textStyle = MaterialTheme.typography.headlineMedium.copy(
                    fontWeight = FontWeight.SemiBold, letterSpacing = 8.sp, textAlign = TextAlign.Center),
                label = { Text("The two digits shown") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { approve() }),
                singleLine = true,
            )
            Button({ approve() }, Modifier.fillMaxWidth(), number != null && !busy) { Text("Confirm") }
            Small("If you didn't ask for this, refuse it: someone may have your password.")
            OutlinedButton({
                // A null number refuses the request. Refusing needs no digits, so only busy
                // disables this button.
                ui.act(done = "Refused", busy = setBusy, onDone = refresh) { ctx.session.answer(ap, null, ui.activity.locker) }
            }, enabled = !busy) { Text("Refuse") }
        }
    }
}

/** What the organisation sent to this phone, oldest first; fetched in pages of up to 100, at most ten. */
@Composable fun InboxScreen(ui: Ui, ctx: AccountCtx) {
    // Keyed on the account and repeated every 30 seconds. Each run pages through the inbox again
    // from the start.
    val load = rememberLoad(ui, ctx.account.id, every = 30_000L) {
        val all = ArrayList<InboxItem>()
        var after: String? = null
        var page = 0
        // At most ten pages are fetched, so up to 1000 items. A page with fewer than 100 items is
        // treated as the last one, and an empty first page ends the loop with an empty list.
        while (page < 10) {
            val items = ctx.session.inbox(after)
            all.addAll(items)
            if (items.size < 100) break
            // The next page is requested after the last id of this page. The cursor is only set
            // when a full page came back, so last() never sees an empty list.
            after = items.last().id
            page++
        }
        // The collected list is reversed, so the item fetched last is shown first.
        all.reversed()
    }
    val a = ctx.account.id
    ScreenFrame(ui, "Notifications", refresh = load.refresh) { pad ->
        Loaded(load, Modifier.padding(pad)) { items ->
            InboxList(a, ui, ctx)(items)
        }
    }
}

/** What is wrong across the estate and what has been answered; [focus] picks out one item. */
@Composable fun AttentionScreen(ui: Ui, ctx: AccountCtx, focus: String?) {
    // Keyed on account and site, so changing the site reloads the status document. It repeats
    // every 15 seconds.
    val load = rememberLoad(ui, ctx.account.id, ctx.siteId, every = 15_000L) { ctx.admin.statusDoc() }
    // Holds the alert currently being answered, with null meaning none. It is passed as state so
    // AttentionScreenContent can set and clear it.
    val respond = remember { mutableStateOf<Alert?>(null) }
    // Read once and passed both to ScreenFrame and to the content, so the frame and the list
    // always agree on the layout.
    val two = LocalLayout.current.twoPane
    ScreenFrame(ui, "Needs attention", ctx, "dashboard", load.refresh, twoPane = two) { pad ->
        Loaded(load, Modifier.padding(pad)) { doc ->
            AttentionScreenContent(ctx, ui, load, two, focus, respond)(doc)
        }
    }
}
