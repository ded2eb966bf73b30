package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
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
    // Copied to a local so the null check below also covers the subtraction.
    val entryAt = e.at
    // Both times must be present and more than 300 apart for the suffix. For example, an entry
    // recorded at 1000 and run for 1200 shows nothing extra, while one run for 1400 gets ", for"
    // and the formatted time.
    val later = if (at != null && entryAt != null && abs(at - entryAt) > 300L) {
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
    var filter by remember { mutableStateOf(AuditFilter()) }
    var typed by remember { mutableStateOf("") }
    var pickWho by remember { mutableStateOf(false) }
    var pickWhat by remember { mutableStateOf(false) }
    var pickAddress by remember { mutableStateOf(false) }
    var exporting by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<ListNoteText?>(null) }
    var chosen by remember { mutableStateOf<AuditEntry?>(null) }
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
            note = ListNoteText(Tone.MUTED, ctx.admin.auditCheck())
        }
    }

    ScreenFrame(
        ui = ui,
        screen = "Audit log",
        ctx = ctx,
        screenKind = "audit",
        onRefresh = {
            launchIn(ui.scope) {
                // The list is scrolled to the top only after the refresh finishes, so the newest
                // entries are in view.
                paged.refresh(ui)
                listState.scrollToItem(0)
            }
        },
        overflow = { close ->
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
        two = two,
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            ListSearch(
                typed = typed,
                onTyped = { typed = it },
                hint = "Who, what it was about, details or address",
            )
            // The search box shows the query, so it is not counted here.
            FilterBar(
                filter.narrowing - (if (filter.q.isBlank()) 0 else 1),
                onClear = { set(AuditFilter(q = filter.q)) },
            ) {
                FilterField("Who") {
                    FilterButton(
                        filter.account ?: "Anyone",
                        enabled = true,
                        onClick = { pickWho = true },
                    )
                }
                FilterField("What") {
                    FilterButton(
                        filter.kind?.let { AuditWords.label(it, what) } ?: "Anything",
                        enabled = true,
                        onClick = { pickWhat = true },
                    )
                }
                // A blank date is stored as null, which removes the date from the filter instead
                // of filtering on an empty day.
                StringField(
                    value = filter.day ?: "",
                    onValue = { set(filter.copy(day = it.ifBlank { null })) },
                    placeholder = "Date",
                    problem = null,
                )
                FilterField("Address") {
                    FilterButton(
                        filter.address ?: "Any",
                        enabled = true,
                        onClick = { pickAddress = true },
                    )
                }
                if (pickWho) {
                    // Accounts come from the facets and use the name as both value and label. The
                    // list is empty if the facets failed to load.
                    PickDialog(
                        title = "Who",
                        options = facets.value?.accounts.orEmpty().map { it to it },
                        onDismiss = { pickWho = false },
                    ) {
                        pickWho = false
                        set(filter.copy(account = it))
                    }
                }
                if (pickWhat) {
                    PickDialog(
                        title = "What",
                        options = what,
                        onDismiss = { pickWhat = false },
                    ) {
                        pickWhat = false
                        set(filter.copy(kind = it))
                    }
                }
            }
            ListNote(note, onDismiss = { note = null })
            // The count is of rows loaded so far, which can be fewer than all matching entries.
            ListCount(
                if (paged.rows.isEmpty()) {
                    "Newest first"
                } else {
                    "${paged.rows.size} shown · newest first"
                },
            ) {
                PagedStatus(paged, ui)
            }

            val list: @Composable () -> Unit = {
                PagedEffect(paged, listState)
                PagedList(
                    ui = ui,
                    paged = paged,
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    empty = {
                        val narrowed = filter.narrowing > (if (filter.q.isBlank()) 0 else 1)
                        emptyMessage(
                            if (narrowed) {
                                "Nothing matches these filters."
                            } else {
                                "Nothing has happened on this account yet."
                            },
                            // Clearing keeps the search query.
                            "Clear filters".takeIf { narrowed },
                            onClear = { set(AuditFilter(q = filter.q)) },
                        )
                    },
                ) { entry ->
                    AuditRow(ctx, entry, selected = two && entry == chosen) {
                        // In one pane this opens the dialog below. In two panes it fills the
                        // second pane.
                        chosen = entry
                    }
                }
            }
            if (two) {
                TwoPanes(
                    first = list,
                    second = {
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
            warning = "These entries, as filtered, oldest first, " +
                "each with its place in the hash chain, as a CSV file " +
                "to share. Recorded in the audit log.",
            confirm = "Export",
            onDismiss = { exporting = false },
            onConfirm = {
                exporting = false
                ui.act(ctx.session) {
                    // The filter is read when the export is confirmed, so it matches what the list
                    // shows then.
                    ui.shareCsv(ctx.admin.auditCsv(filter))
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
