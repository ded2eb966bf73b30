/*
 * Builds one event row: a tap stores the event in the shared chosen state, and a hold offers
 * actions that write the shared filter, door name and chosen state or navigate to the checker. The
 * action list is rebuilt from the current filter on each composition, so an already-filtered door
 * or person is not offered again.
 */
package uk.co.elvilio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import uk.co.elvilio.shared.Event
import uk.co.elvilio.shared.EventFilter
import uk.co.elvilio.shared.EventWords

/**
 * One row of the paged event list. Tapping chooses the event; holding offers "Events for this door" / "Events for
 * this person" (narrowing the filter) and, where allowed, "Why?" (opening the checker for this event).
 */
internal class EventsRowContent(
    private val names: SnapshotStateMap<String, String>,
    private val ctx: AccountCtx,
    private val ui: Ui,
    private val a: String,
    private val chosen: MutableState<Event?>,
    private val filter: MutableState<EventFilter>,
    private val doorName: MutableState<String?>,
) {
    @Composable
    operator fun invoke(e: Event) {
        val s = filter.value
        val actions = buildList {
            // Door narrowing is offered only when no door filter is set and the event carries a
            // door id.
            if (s.door == null)
                e.doorId?.let { door ->
                    add(
                        RowAction("Events for this door") {
                            filter.value = filter.value.copy(door = door)
                            // The event's door text goes into the shared door name together with
                            // the new door filter.
                            doorName.value = e.doorText
                            // Both narrowing actions also clear the chosen event.
                            chosen.value = null
                        },
                    )
                }
            if (s.person == null)
                e.person?.let { person ->
                    add(
                        RowAction("Events for this person") {
                            filter.value = filter.value.copy(person = person)
                            chosen.value = null
                        },
                    )
                }
            // "Why?" needs both the simulate:run permission and an event that EventWords.whyable
            // accepts; the person and door id are passed as they are and may be null.
            if (ctx.can("simulate:run") && EventWords.whyable(e))
                add(
                    RowAction("Why?") {
                        ui.go(Screen.Check(a, e.person, e.doorId, e.time))
                    },
                )
        }
        HoldRow(
            { chosen.value = e },
            { eventLine(e, names, ctx.fmt) },
            actions,
        ) { EventsRowDetail(e, names, ctx, it) }
    }
}
