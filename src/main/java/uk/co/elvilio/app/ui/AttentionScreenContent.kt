/*
 * Renders the attention screen from a loaded JSON document. It parses the status once per
 * document, drops repeated alert keys, and splits the alerts by response action into open ones and
 * three answered lists. Open alerts are grouped by section and offer a respond button that stores
 * the alert in respondState; while that holds a value the confirm dialog shows, and confirming
 * clears it and sends the response through ui.act. Undo and respond calls both pass load.refresh
 * as onDone, so the screen is rebuilt from the next document. With two set, open and answered
 * alerts sit in separate panes; otherwise they share one scrolling list.
 */
package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.serialization.json.JsonObject

import uk.co.elvilio.shared.Alert
import uk.co.elvilio.shared.Status
import uk.co.elvilio.shared.Words

/**
 * respondState is passed in rather than created here, so whoever supplies it also sees, and can
 * clear, the alert awaiting confirmation; focus is the key of an alert to highlight.
 */
internal class AttentionScreenContent(
    private val accountCtx: AccountCtx,
    private val ui: Ui,
    private val load: Loader<JsonObject>,
    private val two: Boolean,
    private val focus: String?,
    private val respondState: MutableState<Alert?>,
) {
    /**
     * Every derived value below is remembered on doc or its other inputs, so a new document from
     * load.refresh recomputes the lists and lambdas.
     */
    @Composable
    operator fun invoke(doc: JsonObject) {
        // distinctBy keeps the first alert with a given key; a later repeat is dropped even if it
        // carries a different response.
        val st =
            androidx.compose.runtime.remember(doc) {
                // Collapse repeats by key, keeping the server order.
                Status.of(doc).let { s -> s.copy(alerts = s.alerts.distinctBy { it.key }) }
            }
        // Label order: the alert's own text unless null or blank, then Words.alertFallback for its
        // key, then the bare key. For example, text "  " falls through to the fallback, and if
        // that is null the key itself is shown.
        val text = androidx.compose.runtime.remember(doc) { { a: Alert -> a.text?.takeIf { t -> t.isNotBlank() } ?: Words.alertFallback(a.key, doc) ?: a.key } }
        // A section with no permission listed lets anyone respond.
        val mayRespond = androidx.compose.runtime.remember(st, accountCtx) { { a: Alert -> a.action != null && (st.alertPerms[a.section]?.let { p -> accountCtx.can(p) } ?: true) } }

        // The split goes by the response's action string, so an alert whose response has any other
        // action, or a null one, lands in none of the four lists and is not shown.
        val open = st.alerts.filter { it.response == null }
        val acked = st.alerts.filter { it.response?.action == "ack" }
        val waived = st.alerts.filter { it.response?.action == "waive" }
        val dismissed = st.alerts.filter { it.response?.action == "dismiss" }

        // Takes a response back; said names the action while it runs.
        val undo =
            androidx.compose.runtime.remember(ui, accountCtx, load) { { al: Alert, said: String ->
                ui.act(
                    accountCtx.session,
                    said,
                    onDone = load.refresh,
                ) { accountCtx.admin.undoResponse(al.key) }
            } }

        // One answered alert: its text, who answered and when, and the undo if they may respond.
        @Composable
        fun put(al: Alert, line: String, undoLabel: String, said: String) {
            // The undo button is only built when mayRespond holds; otherwise null is passed as the
            // detail.
            Line(
                text(al),
                detail =
                    if (mayRespond(al)) {
                        @Composable {
                            OutlinedButton({ undo(al, said) }) {
                                Text(undoLabel)
                            }
                        }
                    } else {
                        null
                    },
            ) {
                Small(line)
            }
        }

        // "Name, time: note", with the note's closing punctuation dropped.
        fun byLine(al: Alert): String {
            // Precondition: the alert has a response. Every caller passes an alert from acked,
            // waived or dismissed, where that holds.
            val r = al.response!!
            // Example: a note of " Checked, fine!! " trims to "Checked, fine!!", loses its
            // trailing marks and becomes ": Checked, fine". A note of "..." ends up empty, so no
            // colon is added.
            val note = r.note?.trim()?.trimEnd('.', '!', '?')?.takeIf { it.isNotEmpty() }?.let { ": $it" } ?: ""
            // A missing responder name shows as "?".
            return (r.by ?: "?") + ", " + accountCtx.fmt.short(r.at) + note
        }

        // Open alerts grouped under their section, known sections first.
        val waiting =
            androidx.compose.runtime.remember(open, acked, two, focus, text, mayRespond, ui, accountCtx, load) {
                { scope: LazyListScope ->
                    if (open.isEmpty()) {
                        // Shown only when nothing is open. The hint about where answered alerts
                        // appear depends on acked alone, beside in two-pane mode or below
                        // otherwise.
                        scope.item {
                            Panel(Modifier.fillMaxWidth().padding(horizontal = Scale.sp4)) {
                                Text(
                                    if (acked.isEmpty()) {
                                        "Nothing needs doing right now."
                                    } else if (two) {
                                        "Nothing needs doing right now. See the list beside this one."
                                    } else {
                                        "Nothing needs doing right now. See the list below."
                                    },
                                    Modifier.padding(Scale.sp3),
                                    color = toneColor(Tone.OK),
                                )
                            }
                        }
                    }
                    ((Words.SECTION.keys + open.map { it.section }).distinct()).forEach { sec ->
                        val mine = open.filter { it.section == sec }
                        // Sections come in the iteration order of Words.SECTION's keys, followed
                        // by any unknown section seen on an open alert, each once; sections with
                        // no open alerts are skipped. For example, known keys [a, b] and open
                        // alerts in c and a give headings a, then c.
                        if (mine.isNotEmpty()) {
                            // The "s:" prefix keeps a section's item key apart from an alert key
                            // that happens to equal a section name.
                            scope.item(key = "s:$sec") { Heading(Words.SECTION[sec] ?: sec) }
                            // Alert keys are unique here only because of the distinctBy above;
                            // LazyColumn requires distinct item keys.
                            scope.items(mine, key = { it.key }) { al ->
                                // The alert named by the route gets a heavier border.
                                val focused = al.key == focus
                                // Any severity other than "bad", including null, is drawn as a
                                // warning.
                                val tone = if (al.severity == "bad") Tone.BAD else Tone.WARN
                                // A focused alert gets a 3dp border in its tone colour; all others
                                // get 1dp in the theme's line colour.
                                Panel(
                                    Modifier.fillMaxWidth().padding(horizontal = Scale.sp4, vertical = Scale.sp1),
                                    border = androidx.compose.foundation.BorderStroke(if (focused) 3.dp else 1.dp, if (focused) toneColor(tone) else LocalTokens.current.line),
                                ) {
                                    Column(
                                        Modifier.padding(Scale.sp3).fillMaxWidth(),
                                        verticalArrangement = Arrangement.spacedBy(Scale.sp2),
                                    ) {
                                        Text(text(al), color = toneColor(tone), style = MaterialTheme.typography.titleSmall)
                                        Small("In the web UI: " + (Words.SECTION[al.section] ?: al.section))
                                        // This button only sets respondState; the dialog at the
                                        // end of invoke makes the server call. Any action other
                                        // than "ack" is offered as a waive.
                                        if (mayRespond(al)) {
                                            OutlinedButton({ respondState.value = al }) {
                                                Text(if (al.action == "ack") "Acknowledge" else "Don't warn about this")
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        // Alerts already answered, each list under its own heading and with its undo.
        val answered =
            androidx.compose.runtime.remember(acked, text, mayRespond, undo, accountCtx, waived, dismissed) {
                { scope: LazyListScope ->
                    if (acked.isNotEmpty()) {
                        // Each heading carries the count of its list.
                        scope.item { Heading("Acknowledged " + acked.size) }
                        // The "a:", "w:" and "d:" prefixes tell the three lists apart. In
                        // one-column mode they share a LazyColumn with the open alerts.
                        scope.cardItems(acked, { "a:" + it.key }) { al ->
                            put(al, byLine(al), "Clear", "Clearing")
                        }
                    }
                    if (waived.isNotEmpty()) {
                        scope.item { Heading("Not warned about " + waived.size) }
                        scope.cardItems(waived, { "w:" + it.key }) { al ->
                            put(al, byLine(al), "Start warning again", "Starting again")
                        }
                    }
                    if (dismissed.isNotEmpty()) {
                        scope.item { Heading("Closed, nothing to do, " + dismissed.size) }
                        scope.cardItems(dismissed, { "d:" + it.key }) { al ->
                            put(al, byLine(al), "Reopen", "Reopening")
                        }
                    }
                }
            }

        // On a wide screen the open alerts sit beside the answered ones.
        if (two) {
            // The detail pane composes nothing when no alert has been answered, rather than
            // showing an empty list.
            TwoPanes(
                list = {
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(vertical = Scale.sp4),
                    ) {
                        waiting(this)
                    }
                },
                detail = {
                    if (acked.isNotEmpty() || waived.isNotEmpty() || dismissed.isNotEmpty()) {
                        LazyColumn(
                            Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(vertical = Scale.sp4),
                        ) {
                            answered(this)
                        }
                    }
                },
            )
        } else {
            // One column: open alerts first, then the answered lists, all in a single LazyColumn,
            // which is why every item key must be distinct across them.
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = Scale.sp4),
            ) {
                waiting(this)
                answered(this)
            }
        }

        // The dialog is shown while respondState holds an alert and closes when that is set back
        // to null, on dismiss or on confirm.
        respondState.value?.let { p ->
            val ack = p.action == "ack"
            // When the status gives no review period, 90 days is shown as the default; the
            // acknowledge text likewise falls back to 24 hours.
            val reviewDays = st.reviewDays ?: 90
            // Remembered per alert key, so opening the dialog for a different alert starts with no
            // days entered.
            var days by androidx.compose.runtime.remember(p.key) { mutableStateOf<Int?>(null) }
            // Confirm clears respondState before starting the call, so the dialog closes at once.
            // days goes out as entered, with null meaning the default; it stays null for an
            // acknowledgement because the days field is never shown then. mayRespond already
            // required a non-null action, so orEmpty does not change a value that reaches here.
            ConfirmDialog(
                title = if (ack) "Acknowledge this?" else "Stop warning about this?",
                message =
                    text(p) + "\n\n" + (if (ack) "It moves to Acknowledged, with your name, and stops counting. It counts again if it changes, or in ${st.ackHours ?: 24} hours if it's still like this. Recorded in the audit log." else "It moves to Not warned about, with your name and reason, and stops counting. It warns again when the time below is up, or before then if it gets worse. Recorded in the audit log."),
                confirm = if (ack) "Acknowledge" else "Don't warn about this",
                onDismiss = { respondState.value = null },
                noteLabel = if (ack) "Note (optional)" else "Why",
                noteRequired = !ack,
                extra = {
                    // Waiving asks how long before it warns again; left empty, the site's review period applies.
                    if (!ack) {
                        // Input that does not parse as an integer sets days to null, which empties
                        // the field and leaves the default in force; for example "1a" clears it.
                        OutlinedTextField(
                            value = days?.toString() ?: "",
                            onValueChange = { days = it.toIntOrNull() },
                            label = { Small("Days (default $reviewDays)") },
                        )
                    }
                },
                onConfirm = { note ->
                    respondState.value = null
                    ui.act(
                        accountCtx.session,
                        if (ack) "Acknowledged" else "Not warned about",
                        onDone = load.refresh,
                    ) { accountCtx.admin.respond(p.key, p.action.orEmpty(), note, days) }
                },
            )
        }
    }
}

/** A heading over a group of alerts. */
@Composable
private fun Heading(text: String) = Box(Modifier.padding(start = Scale.sp4, top = Scale.sp4, bottom = Scale.sp2)) { SectionTitle(text) }
