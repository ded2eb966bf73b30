package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonPrimitive
import uk.co.elvilio.shared.AuditEntry
import uk.co.elvilio.shared.AuditFacets
import uk.co.elvilio.shared.AuditFilter
import uk.co.elvilio.shared.AuditWords

/**
 * The size of each page requested from the audit endpoint.
 */
private const val PAGE = 50

/**
 * What an entry was about: its target's label (or the raw target),
 * and for a simulation the time it was run for, when that is well
 * away from the time it was recorded.
 */
private fun about(e: AuditEntry, fmt: Fmt): String {
    // Only simulate entries are read for an "at" detail. A missing or non-numeric value gives
    // null, so no suffix is added.
    val at = if (e.action == "simulate") {
        (e.detail?.get("at") as? JsonPrimitive)?.content?.toLongOrNull()
    } else {
        null
    }
    // Both times must be present and more than 300 apart for the suffix. For example, an entry
    // recorded at 1000 and run for 1200 shows nothing extra, while one run for 1400 gets ", for"
    // and the formatted time.
    val later = if (at != null && e.at != null && abs(at - e.at) > 300L) {
        ", for ${fmt.time(at)}"
    } else {
        ""
    }
    // The label comes first, then the raw target, then empty. An empty result makes AuditDetail
    // leave out the About row.
    return (e.targetLabel ?: e.target ?: "") + later
}

/** One entry as a single line of text, for copying. */
private fun entryLine(e: AuditEntry, fmt: Fmt): String =
    copyLine(
        fmt.time(e.at),
        e.account,
        e.what?.takeIf { it.isNotEmpty() } ?: e.action,
        about(e, fmt),
        AuditWords.details(e.detail, e.detailLabels).joinToString(", ") { (k, v) -> "$k: $v" },
        e.address?.takeIf { it.isNotEmpty() }?.let { "from $it" },
        e.seq?.let { "chain $it:${e.chain}" },
    )

/**
 * The audit log: who did what and when, newest first, narrowed by
 * filters and a search, with a check of the hash chain and an
 * export of the filtered entries as CSV.
 */
@Composable
fun AuditScreen(ui: Ui, ctx: AccountCtx) {
    val context = LocalContext.current
    val filterState = remember { mutableStateOf(AuditFilter()) }
    var filter by filterState
    var typed by remember { mutableStateOf("") }
    val pickWho = remember { mutableStateOf(false) }
    val pickWhat = remember { mutableStateOf(false) }
    val pickAddressState = remember { mutableStateOf(false) }
    var pickAddress by pickAddressState
    var exporting by remember { mutableStateOf(false) }
    val noteState = remember { mutableStateOf<ListNoteText?>(null) }
    var note by noteState
    val chosenState = remember { mutableStateOf<AuditEntry?>(null) }
    var chosen by chosenState
    // Without a second pane the selected entry opens in a dialog.
    val two = LocalLayout.current.twoPane

    // The choices for the filters; a failed load leaves them empty.
    val facetsFn = remember(ctx) {
        suspend {
            runCatching { ctx.admin.auditFacets() }.getOrDefault(AuditFacets())
        }
    }
    // Reloaded when the account changes.
    val facets = rememberLoad(ui, ctx.account.id, load = facetsFn)
    // The known kinds first, then the ones the server reports.
    val what = AuditWords.WHAT +
        (facets.value?.kinds ?: emptyList())
            .filter { it.size >= 2 }
            .map { it[0] to it[1] }

    // A change of account, site or filter builds a fresh Paged, so loading starts again from the
    // newest page.
    val paged = remember(ctx.account.id, ctx.siteId, filter) {
        // Rows are keyed by id, and the first and last loaded entries' ids are the cursors for
        // older and newer pages.
        Paged<AuditEntry>(PAGE, { it.id.toString() }) { before, after ->
            ctx.admin.audit(
                filter,
                PAGE,
                before?.id,
                after?.id,
            )
        }
    }
    // Keyed on paged, so a new filter also resets the scroll position.
    val listState = remember(paged) { LazyListState() }

    // Every change of filter clears the selection.
    val set: (AuditFilter) -> Unit = {
        filter = it
        chosen = null
    }

    // The query is applied once typing pauses.
    LaunchedEffect(typed) {
        // The trimmed text is compared so that extra spaces alone start no new query.
        // LaunchedEffect restarts on each change of typed, which cancels a pending delay, so only
        // the last pause applies.
        if (typed.trim() != filter.q) {
            delay(400)
            set(filter.copy(q = typed.trim()))
        }
    }

    // The muted note stays until the check returns. On success it is replaced by the server's
    // text; on failure it is cleared and the message is shown instead.
    val check = {
        note = ListNoteText(Tone.MUTED, "Checking the hash chain…")
        ui.act(
            ctx.session,
            onError = { message ->
                note = null
                ui.say(message)
            },
        ) {
            checkAudit(ctx, noteState)
        }
    }

    ScreenFrame(
        ui = ui,
        title = "Audit log",
        ctx = ctx,
        hash = "audit",
        refresh = {
            ui.scope.launchIn {
                // The list is scrolled to the top only after the refresh finishes, so the newest
                // entries are in view.
                paged.start(ui)
                listState.scrollToItem(0)
            }
        },
        menu = { close ->
            DropdownMenuItem(
                text = { Text("Check the log") },
                onClick = { close(); check() },
            )
            // Nothing to export while the list is empty.
            DropdownMenuItem(
                text = { Text("Export as CSV") },
                onClick = { close(); exporting = true },
                enabled = paged.rows.isNotEmpty(),
            )
        },
        twoPane = two,
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            ListSearch(typed, { typed = it }, "Who, what it was about, details or address")
            // The search box shows the query, so it is not counted here.
            FilterBar(
                filter.narrowing - (if (filter.q.isBlank()) 0 else 1),
                onClearAll = { set(AuditFilter(q = filter.q)) },
            ) {
                AuditFilterBarContent(ctx, context, filterState, pickWho, facets, set, what, pickWhat, pickAddressState)
            }
            ListNote(note, onHide = { note = null })
            // The count is of rows loaded so far, which can be fewer than all matching entries.
            ListCount(
                if (paged.rows.isEmpty()) {
                    "Newest first"
                } else {
                    "${paged.rows.size} shown · newest first"
                },
            )

            val list: @Composable () -> Unit = {
                AuditListContent(ui, paged, listState, two, filterState, chosenState, ctx, set)
            }
            if (two) {
                TwoPanes(
                    list = list,
                    detail = {
                        chosen?.let { e ->
                            Column(Modifier.verticalScroll(rememberScrollState())) {
                                AuditDetail(ctx, e)
                            }
                        }
                    },
                )
            } else {
                list()
            }
        }
    }

    if (pickAddress) {
        AddressDialog(
            onDismiss = { pickAddress = false },
            onPick = {
                pickAddress = false
                set(filter.copy(address = it))
            },
        )
    }
    // The export takes the entries as currently filtered.
    if (exporting) {
        ConfirmDialog(
            title = "Export these entries?",
            message = "These entries, as filtered, oldest first, " +
                "each with its place in the hash chain, as a CSV file " +
                "to share. Recorded in the audit log.",
            confirm = "Export",
            onDismiss = { exporting = false },
            onConfirm = {
                exporting = false
                ui.act(ctx.session) {
                    // The filter is read when the export is confirmed, so it matches what the list
                    // shows then.
                    shareAuditCsv(ui, ctx, filterState)
                }
            },
        )
    }

    // In two panes the detail is already beside the list, so no dialog is shown.
    if (!two) {
        chosen?.let { e ->
            AlertDialog(
                onDismissRequest = { chosen = null },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        AuditDetail(ctx, e)
                    }
                },
                dismissButton = {
                    TextButton({ copyText(context, entryLine(e, ctx.fmt)) }) { Text("Copy") }
                },
                confirmButton = {
                    OutlinedButton({ chosen = null }) { Text("Close") }
                },
            )
        }
    }
}

@Composable
private fun AddressDialog(
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    // The state lives inside the dialog, so each opening starts empty.
    var typed by remember { mutableStateOf("") }
    // Use stays disabled while the text is blank. The picked address is trimmed, and input is
    // capped at 64 characters.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button({ onPick(typed.trim()) }, enabled = typed.isNotBlank()) { Text("Use") }
        },
        dismissButton = {
            OutlinedButton(onDismiss) { Text("Cancel") }
        },
        title = { Text("Address") },
        text = {
            OutlinedTextField(
                value = typed,
                onValueChange = { typed = it.take(64) },
                label = { Text("name") },
                placeholder = { Text("webbuilder") },
                singleLine = true,
            )
        },
    )
}

@Composable
private fun AuditDetail(
    ctx: AccountCtx,
    e: AuditEntry,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Scale.sp3)) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                e.what?.takeIf { it.isNotEmpty() } ?: e.action,
                style = MaterialTheme.typography.titleLarge,
            )
            // The action as recorded, under its friendly name.
            Small(e.action)
        }
        Prop("When", ctx.fmt.time(e.at))
        Prop("Who", e.account)
        about(e, ctx.fmt).takeIf { it.isNotEmpty() }?.let { label ->
            Prop("About", label) {
                // The raw target is shown only when it differs from the label shown above it.
                if (e.target != null && e.target != e.targetLabel) {
                    Small("Recorded as: ${e.target}")
                }
            }
        }
        e.address?.takeIf { it.isNotEmpty() }?.let { address ->
            Prop("From", address)
        }
        // An entry without a seq has not yet been placed in the chain.
        Prop(
            "In the hash chain",
            if (e.seq == null) {
                "Not yet: entries join it within a minute"
            } else {
                ""
            },
        ) {
            if (e.seq != null) {
                // Selectable, so the seq:chain pair can be copied for checking.
                SelectionContainer { Text("${e.seq}:${e.chain}") }
            }
        }
        val details = AuditWords.details(e.detail, e.detailLabels)
        if (details.isNotEmpty()) {
            Prop("Details", "") {
                details.forEach { (key, value) ->
                    Row(horizontalArrangement = Arrangement.spacedBy(Scale.sp2)) {
                        Text(
                            "$key:",
                            color = LocalTokens.current.muted,
                        )
                        Text(value, Modifier.weight(1f))
                    }
                }
            }
        }
        // The id is shown last, for quoting an exact entry.
        Small("Entry ${e.id}")
    }
}

// The entry list: one hold row per entry, tapping picks the entry and the
// hold menu offers filter shortcuts (only by this / only this / jump here).
@Composable
internal fun AuditListContent(
    ui: Ui, paged: Paged<AuditEntry>, listState: LazyListState, two: Boolean,
    filter: MutableState<AuditFilter>,
    chosen: MutableState<AuditEntry?>,
    ctx: AccountCtx, set: (AuditFilter) -> Unit,
) {
    val paging = filter.value.until == null
    // Each shortcut is hidden once its field is already set. Picking an account clears `accountNot`
    // and picking an action clears `actionNot`. "Jump to this time" sets `until` to the entry's time
    // plus 60, so 1000 becomes 1060, and that also turns paging off.
    PagedList(
        ui = ui,
        paged = paged,
        state = listState,
        live = paging,
        empty = "Nothing matches these filters.",
        noun = "entries",
        everyMs = 10_000L,
        // True for the chosen entry's row, and only when `two` is set.
        chosen = { two && chosen.value?.id == it.id },
        row = { e ->
                HoldRow(
                    onClick = { chosen.value = e },
                    copy = { entryLine(e, ctx.fmt) },
                    // Tap picks the entry; the hold menu offers the filter
                    // shortcuts. "Only by X" hides when the entry has no
                    // account or an account is already filtered.
                    actions = listOfNotNull(
                        e.account.takeIf {
                            // An empty account on the entry counts as no account, and an empty
                            // account in the filter counts as not filtered.
                            it.isNotEmpty() && filter.value.account.isEmpty()
                        }?.let { a ->
                            RowAction("Only by $a") {
                                set(filter.value.copy(account = a, accountNot = false))
                            }
                        },
                        e.action.takeIf { filter.value.action.isEmpty() }?.let { a ->
                            RowAction(
                                "Only \u201c${e.what.orEmpty().ifEmpty { a }}\u201d",
                            ) {
                                set(filter.value.copy(action = a, actionNot = false))
                            }
                        },
                        e.at?.takeIf { filter.value.until == null }?.let { a ->
                            RowAction("Jump to this time") {
                                set(filter.value.copy(until = a + 60))
                            }
                        },
                    ),
                ) { AuditRowContent(e, ctx, it) }
            },
    )

}

/*
 * Lays out one audit entry as a row: a text column holding a title, an optional detail line and a
 * time-and-account line, followed by a chevron. The caller's modifier comes first in the chain, so
 * padding applies inside whatever it adds.
 */
@Composable
internal fun AuditRowContent(entry: AuditEntry, ctx: AccountCtx, hold: Modifier) {
    Row(
        modifier = hold.fillMaxWidth().padding(horizontal = Scale.sp4, vertical = Scale.sp3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the column all width left after the chevron, keeping the chevron at the
        // row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Title is what the entity is, or the action when there is no entity.
            Text(entry.what?.takeIf { it.isNotEmpty() } ?: entry.action, fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge)
            // The detail line is dropped when about() yields nothing or only repeats the account,
            // which the last line already shows.
            about(entry, ctx.fmt).takeIf { it.isNotEmpty() && it != entry.account }?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 2,
                    overflow = TextOverflow.Ellipsis)
            }
            // The short timestamp and the account are joined by a middle dot.
            Small("${ctx.fmt.short(entry.at)} · ${entry.account}")
        }
        Chevron()
    }
}

/** The "Who" menu: turn-round toggle, "(Anyone)" row, then the accounts seen in the log. */
@Composable
internal fun ColumnScope.WhoMenu(facets: Loader<AuditFacets>, filter: MutableState<AuditFilter>, set: (AuditFilter) -> Unit, pickWho: MutableState<Boolean>) {
    if (filter.value.account.isNotEmpty()) {
        TurnRound(filter.value.accountNot, "Only them", "Everyone but them") { pickWho.value = false; set(filter.value.copy(accountNot = it)) }
        HorizontalDivider(color = LocalTokens.current.line)
    }
    DropdownMenuItem(text = { DropdownItemLabel("(Anyone)") }, onClick = { pickWho.value = false; set(filter.value.copy(account = "", accountNot = false)) })
    facets.value?.accounts.orEmpty().forEach { a ->
        DropdownMenuItem(text = { DropdownItemLabel(a) }, onClick = { pickWho.value = false; set(filter.value.copy(account = a)) })
    }
}

/** The two ways round of a set filter, the one in force ticked: [thisLabel] keeps what matches, [notLabel] all else. */
@Composable
internal fun TurnRound(negated: Boolean, thisLabel: String, notLabel: String, onPick: (Boolean) -> Unit) {
    listOf(false to thisLabel, true to notLabel).forEach { (not, label) ->
        DropdownMenuItem(text = { DropdownItemLabel(label) }, onClick = { onPick(not) },
            leadingIcon = { if (not == negated) Icon(Icons.Default.Check, null) })
    }
}
