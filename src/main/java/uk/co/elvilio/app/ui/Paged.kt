package uk.co.elvilio.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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
