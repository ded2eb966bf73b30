package uk.co.elvilio.app.ui

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Keyset paging: loads older pages on demand and merges newer rows at
 * the head WITHOUT reordering existing rows (a page load must never
 * jump the list).
 */
class Paged<T : Any>(
    private val size: Int,
    val id: (T) -> String,
    private val fetch: suspend (before: T?, after: T?) -> List<T>,
) {
    val rows = mutableStateListOf<T>()

    var first by mutableStateOf<Load<Unit>>(Load.Loading)
        private set
    /** True while the last page came back full — more history likely. */
    var more by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set

    // Serialises fetches so two loads can't interleave and double or
    // skip rows.
    private val lock = kotlinx.coroutines.sync.Mutex()

    private suspend fun <R> guarded(
        ui: Ui,
        quiet: Boolean,
        onFail: (String) -> Unit = {},
        block: suspend () -> R,
    ): R? = try {
        lock.withLock { block() }
    } catch (e: uk.co.elvilio.shared.PhoneRemovedException) {
        ui.removed(e); null
    } catch (e: kotlinx.coroutines.CancellationException) {
        // Cancellation is rethrown ahead of the general catch, so a cancelled load is never shown
        // as an error or swallowed.
        throw e
    } catch (e: Exception) {
        val msg = ui.words(e)
        onFail(msg)
        if (!quiet) ui.say(msg)
        null
    }

    suspend fun start(ui: Ui) {
        // A re-entry must NOT blank already-loaded rows; only the
        // first-ever load shows the spinner, later calls refresh
        // quietly underneath.
        if (rows.isEmpty()) first = Load.Loading
        // Always refetch the first page rather than just restoring the
        // in-memory list.
        guarded(ui, quiet = rows.isEmpty(), onFail = {
            if (rows.isEmpty()) first = Load.Failed(it)
        }) {
            val r = fetch(null, null)
            rows.clear()
            rows.addAll(r)
            // A full page means more history is likely: with size 20, 20 rows back sets more, 19
            // clears it.
            more = r.size >= size
            first = Load.Ready(Unit)
        }
    }

    suspend fun older(ui: Ui) {
        // busy turns away a second call while one is waiting on or holding the lock.
        if (!more || busy || rows.isEmpty()) return
        busy = true
        try {
            guarded(ui, quiet = false) {
                // dedupe against the rows as they stand inside the lock:
                // a newer merge may have spliced rows in meanwhile
                val have = rows.map(id).toHashSet()
                // The last row is the keyset cursor for the next older page.
                val page = fetch(rows.last(), null)
                rows.addAll(page.filterNot { id(it) in have })
                more = page.size >= size
            }
        } finally {
            busy = false
        }
    }

    /** Merge rows newer than the current head. quiet suppresses the
     *  error message. Returns how many rows arrived. */
    suspend fun newer(ui: Ui, quiet: Boolean): Int {
        // Nothing merges until a first load has succeeded; an empty list falls back to a full
        // start.
        if (first !is Load.Ready) return 0
        if (rows.isEmpty()) { start(ui); return rows.size }
        return guarded(ui, quiet) {
            val have = rows.map(id).toHashSet()
            val fresh = fetch(null, rows.first()).filterNot { id(it) in have }
            // Inserting at index 0 leaves existing rows in place and in order.
            rows.addAll(0, fresh)
            fresh.size
        } ?: 0
    }
}

/**
 * A lazy list over [paged]: a spinner while the first page loads, the error with a
 * retry button if it failed, and otherwise the rows. While the screen is started the
 * refresh loop runs with [live] and [everyMs], and another page is loaded when the
 * last visible row nears the end of the loaded rows. [top] is an optional header,
 * [empty] the text shown without rows, [row] renders each row and [chosen] marks the
 * chosen ones.
 */
@Composable
fun <T : Any> PagedList(
    ui: Ui,
    paged: Paged<T>,
    state: LazyListState,
    live: Boolean,
    empty: String,
    noun: String,
    modifier: Modifier = Modifier,
    everyMs: Long = 5_000,
    /** Whether a row is the chosen one. */
    chosen: (T) -> Boolean = { false },
    top: (@Composable () -> Unit)? = null,
    onward: String = "older",
    row: @Composable (T) -> Unit,
) {
    val lifecycle = LocalLifecycleOwner.current

    /* Run the refresh loop only while the screen is at least started. */
    LaunchedEffect(paged, live) {
        // The refresh is cancelled when the screen stops and started again when it returns to
        // started.
        lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            paged.start(ui)
            while (live) { delay(everyMs); paged.newer(ui, true) }
        }
    }

    /* Load one more page when the last visible row nears the loaded end. */
    LaunchedEffect(paged) {
        snapshotFlow {
            val info = state.layoutInfo
            // The layout also holds the optional header and the footer, so its count is at least
            // rows.size once the rows are laid out; a smaller count is a layout from before the
            // rows changed and must not trigger a load. With 40 rows and the footer (41 items), a
            // page is asked for once index 35 is visible.
            paged.rows.isNotEmpty() && info.totalItemsCount >= paged.rows.size && (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 6
        }
            .distinctUntilChanged()
            .filter { it }
            .collect {
                // Only a change to near-end reaches here, and older() turns away a second page
                // load while one is running.
                paged.older(ui)
            }
    }

    // Only the first load decides between spinner, error and list; later pages show in the footer.
    when (val f = paged.first) {
        is Load.Loading, is Load.Failed -> LoadPending(f, modifier) { ui.scope.launchIn { paged.start(ui) } }
        is Load.Ready -> LazyColumn(
            modifier.fillMaxSize(),
            state = state,
            contentPadding = PaddingValues(top = Scale.sp2, bottom = Scale.sp4),
        ) {
            if (top != null) item(key = "top") { top() }

            // Without rows only the header and the empty text show; the footer is left out.
            if (paged.rows.isEmpty()) item(key = "empty") { EmptyNote(empty) }

            cardItems(paged.rows, paged.id, chosen) { row(it) }

            if (paged.rows.isNotEmpty()) item(key = "end") {
                PagedListFooter(paged, onward, noun, ui)
            }
        }
    }
}

/* Launches the suspending block in this scope. */
fun CoroutineScope.launchIn(block: suspend () -> Unit) {
    launch { block() }
}

@Composable
fun FilterPill(
    label: String,
    active: Boolean,
    onClick: () -> Unit) {
    val t = LocalTokens.current

    FilterChip(
        selected = active,
        onClick = onClick,
        label = {
            Text(
                label,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
            )
        },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = t.panel,
            labelColor = t.text,
            selectedContainerColor = (t.tint).compositeOver(t.panel),
            selectedLabelColor = t.text,
        ),

        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = active,
            borderColor = t.lineStrong,
            selectedBorderColor = t.accent,
            selectedBorderWidth = 1.dp,
        ),
    )
}

/**
 * Shows the platform date picker on the day holding [initial] epoch-seconds (or
 * today) and hands the end of the picked day, as an end-exclusive epoch-seconds
 * bound in [zone], to [onPicked]. With [future] only dates from now on can be
 * picked, otherwise only dates up to now.
 */
fun pickDayEnd(context: Context, zone: ZoneId, initial: Long?, future: Boolean = false, onPicked: (Long) -> Unit) {
    // initial is an end-exclusive bound, so one second is taken off to open on the day it closes:
    // midnight starting 6 March minus 1 s is 5 March 23:59:59, so the picker opens on 5 March.
    val then = ZonedDateTime.ofInstant(
        Instant.ofEpochSecond(initial?.let { it - 1 } ?: System.currentTimeMillis() / 1000),
        zone,
    )

    // DatePickerDialog months run 0 to 11, hence monthValue - 1 here and m + 1 in the listener.
    val dlg = DatePickerDialog(
        context,
        { _, y, m, d ->
            /* end-exclusive: just after the chosen calendar day. */
            onPicked(ZonedDateTime.of(y, m + 1, d, 0, 0, 0, 0, zone).plusDays(1).toEpochSecond())
        },
        then.year,
        then.monthValue - 1,
        then.dayOfMonth,
    )

    // Both limits are epoch milliseconds. With future, days before today are blocked; otherwise
    // days after today are.
    if (future) dlg.datePicker.minDate = System.currentTimeMillis() - 1000 else dlg.datePicker.maxDate = System.currentTimeMillis()

    dlg.show()
}

/* A labelled read-only value with an optional tone and optional content below. */
@Composable
fun Prop(
    label: String,
    value: String,
    tone: Tone? = null,
    below: (@Composable () -> Unit)? = null,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            label.uppercase(),
            color = LocalTokens.current.muted,
            style = MaterialTheme.typography.labelSmall,
        )
        // An empty value leaves out the value line, so only the label and any below content show.
        if (value.isNotEmpty()) Text(value, color = tone?.let {
            toneColor(it)
        } ?: LocalTokens.current.text)

        below?.invoke()
    }
}

@Composable
fun LazyItemScope.PagedListFooter(paged: Paged<*>, onward: String, noun: String, ui: Ui) {
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = Scale.sp4 + Scale.sp1, vertical = Scale.sp3),
        horizontalArrangement = Arrangement.spacedBy(Scale.sp3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Order matters: busy is tested before more, so while a page is fetching the button is
        // hidden and cannot start a second load.
        when {
            // A page is being fetched: show a spinner and what is loading.
            paged.busy -> {
                // The transparent track leaves only the moving arc visible.
                CircularProgressIndicator(
                    Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = LocalTokens.current.muted,
                    trackColor = Color.Transparent,
                )
                Small("Fetching $onward $noun…")
            }

            // More to come: the next page loads on a button press.
            paged.more -> {
                // Keyed on ui and paged, so the click lambda survives recomposition and is rebuilt
                // only when either changes; the fetch runs in ui.scope.
                val pull = remember(ui, paged) { { ui.scope.launchIn { paged.older(ui) } } }
                OutlinedButton(onClick = pull) {
                    OnwardLabel(onward)
                }
            }

            // Last page reached: say how many there are.
            else -> Small("That is all of them: ${paged.rows.size} $noun.")
        }
    }
}
