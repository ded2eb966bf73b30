package uk.co.elvilio.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import uk.co.elvilio.shared.Controller
import uk.co.elvilio.shared.Door
import uk.co.elvilio.shared.Event
import uk.co.elvilio.shared.EventFilter
import uk.co.elvilio.shared.EventWords

@Composable
private fun RowScope.FilterBar(ctx: AccountCtx, nodes: Loader<List<Controller>>, doors: Loader<List<Door>>,
                               names: SnapshotStateMap<String, String>, filter: MutableState<EventFilter>,
                               chosen: MutableState<Event?>, goto: Long?, context: Context,
                               cardsOk: Boolean, pickNode: MutableState<Boolean>,
                               doorName: MutableState<String?>, pickDoor: MutableState<Boolean>,
                               personMenu: MutableState<Boolean>, pickPerson: MutableState<Boolean>,
                               pickResult: MutableState<Boolean>, pickOrder: MutableState<Boolean>,
                               findCard: MutableState<Boolean>) {
    // While controllers are still loading this is empty, so the controller pill stays hidden
    // unless a controller is already filtered on.
    val ns = nodes.value.orEmpty()

    // Controller — only useful when there's more than one to choose between.
    if (ns.size > 1 || filter.value.node != null) Box {
        // Falls back to the raw controller id when the list has no matching entry.
        val ctrlName = ns.firstOrNull { it.id == filter.value.node }?.name ?: filter.value.node
        FilterPill(
            if (filter.value.node != null) "Controller ${if (filter.value.nodeNot) "is not" else "is"} $ctrlName" else "Any controller",
            active = filter.value.node != null,
            onClick = { pickNode.value = true },
        )
        DropdownMenu(expanded = pickNode.value, onDismissRequest = { pickNode.value = false }) { NodeMenu(ns, pickNode, filter, chosen) }
    }

    Box {
        // Prefer the resolved door name; fall back to the door id.
        val doorLabel = doorName.value ?: filter.value.door?.toString()
        val rdrLabel = filter.value.reader
        // With door "3" and reader "A" this reads "3 / A"; a missing part is left out along with
        // its separator.
        val where = listOfNotNull(doorLabel, rdrLabel).joinToString(" / ")
        // Only a set door counts as an active filter; a reader alone keeps the "Any door" label.
        FilterPill(
            if (filter.value.door != null) "${if (filter.value.reader != null) "Reader" else "Door"} ${if (filter.value.doorNot) "is not" else "is"} $where" else "Any door",
            active = filter.value.door != null,
            onClick = { pickDoor.value = true },
        )
        DropdownMenu(expanded = pickDoor.value, onDismissRequest = { pickDoor.value = false }) { DoorMenu(doors, pickDoor, filter, chosen, doorName) }
    }

    // Hidden without people:read, unless a person is already filtered on.
    if (ctx.can("people:read") || filter.value.person != null) Box {
        FilterPill(
            filter.value.person?.let { "Person ${if (filter.value.personNot) "is not" else "is"} ${names[it] ?: it}" } ?: "Anyone",
            active = filter.value.person != null,
            onClick = { if (filter.value.person != null) personMenu.value = true else pickPerson.value = true },
        )
        DropdownMenu(expanded = personMenu.value, onDismissRequest = { personMenu.value = false }) {
            PersonMenu(ctx, personMenu, filter, chosen, pickPerson)
        }
    }

    Box {
        FilterPill(
            if (filter.value.result.isEmpty()) "Any result" else "Result: ${EventWords.resultLabel(filter.value.result)}",
            active = filter.value.result.isNotEmpty(),
            onClick = { pickResult.value = true },
        )
        DropdownMenu(expanded = pickResult.value, onDismissRequest = { pickResult.value = false }) { ResultMenu(pickResult, filter, chosen) }
    }

    // Jump to a picked point in time.
    JumpPill(goto, filter.value.asc, ctx.fmt,
        onPick = {
            // Ascending starts from the picked time; descending ends just after it.
            val now = System.currentTimeMillis() / 1000
            pickDateTime(context, ctx.fmt.zoneId, now, true) { t ->
                val f = filter.value
                // Adds 60 seconds so events stamped within the picked minute still fall before the
                // upper bound, e.g. t = 1000 gives to = 1060.
                val reachable = t + 60
                filter.value = if (f.asc) f.copy(from = t) else f.copy(to = reachable)
                // Any filter change drops the selected event, since it may no longer be in the
                // filtered list.
                chosen.value = null
            }
        },
        onClear = { filter.value = filter.value.copy(from = null, to = null); chosen.value = null },
    )

    Box {
        // Only ascending is shown as active, so newest first is the default.
        FilterPill(if (filter.value.asc) "Oldest first" else "Newest first", active = filter.value.asc,
            onClick = { pickOrder.value = true })
        DropdownMenu(expanded = pickOrder.value, onDismissRequest = { pickOrder.value = false }) { OrderMenu(goto, pickOrder, filter, chosen) }
    }

    // Card filter: clears it when set, otherwise opens the card search.
    if (cardsOk || filter.value.card != null) {
        val entered = filter.value.card
        FilterPill(
            label = if (entered != null)
                "Card: the one entered  \u2715" else "A card…",
            active = entered != null,
            onClick = {
                if (filter.value.card != null) { filter.value = filter.value.copy(card = null); chosen.value = null }
                else findCard.value = true
            },
        )
    }

}
