package uk.co.elvilio.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import uk.co.elvilio.shared.Event
import uk.co.elvilio.shared.EventFilter

/** The paged event list; in two-column mode the chosen event's row is marked as selected. */
internal class EventsListContent(
    private val ui: Ui,
    private val paged: Paged<Event>,
    private val listState: LazyListState,
    private val two: Boolean,
    private val filter: MutableState<EventFilter>,
    private val chosen: MutableState<Event?>,
    private val names: SnapshotStateMap<String, String>,
    private val ctx: AccountCtx,
    private val a: String,
    private val doorName: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        val s = filter.value
        // Only the newest-first view without an upper time bound counts as live.
        val pinnedNewest = s.until == null && !s.asc
        // The word for paging further depends on the sort direction.
        val forward = if (s.asc) "later" else "older"
        // Comparing against a default EventFilter separates "nothing recorded yet" from "filters
        // exclude everything".
        val empty =
            if (s == EventFilter()) "No events yet. Events appear as cards are used at the doors."
            else "No events match these filters."
        // Rows are marked selected only in two-column mode, matched by cursor, so nothing is
        // marked while no event is chosen.
        PagedList(
            ui,
            paged,
            listState,
            pinnedNewest,
            empty,
            "events",
            chosen = { if (two) it.cursor == chosen.value?.cursor else false },
            onward = forward,
        ) { e ->
            EventsRowContent(names, ctx, ui, a, chosen, filter, doorName).invoke(e)
        }
    }
}
