package uk.co.elvilio.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import uk.co.elvilio.shared.Controller
import uk.co.elvilio.shared.Door
import uk.co.elvilio.shared.Event
import uk.co.elvilio.shared.EventFilter
import uk.co.elvilio.shared.EventWords

/** The size of each page requested from the events endpoint. */
private const val PAGE = 50

/**
 * The events of the working site: a paged list, newest first and live, or oldest first from a
 * time; narrowed by controller, door, person, result and card; each event's detail with its card
 * revealed on request; and the filtered events exported as CSV. [given] presets the filter.
 */
@Composable
fun EventsScreen(ui: Ui, ctx: AccountCtx, given: Screen.Events) {
    val a = ctx.account.id
    val context = LocalContext.current
    val filter = remember(given) { mutableStateOf(EventFilter(door = given.door, person = given.person, card = given.card, node = given.node)) }
    val doorName = remember(given) { mutableStateOf(given.doorName) }
    val chosen = remember { mutableStateOf<Event?>(null) }
    // Every change of filter drops the chosen event, which the new list may not hold.
    val set: (EventFilter) -> Unit = { filter.value = it; chosen.value = null }
    val names = remember { mutableStateMapOf<String, String>() }
    // Which filter menu or picker is open.
    val pickNode = remember { mutableStateOf(false) }; val pickDoor = remember { mutableStateOf(false) }
    val personMenu = remember { mutableStateOf(false) }; val pickPerson = remember { mutableStateOf(false) }
    val pickResult = remember { mutableStateOf(false) }; val pickOrder = remember { mutableStateOf(false) }
    val findCard = remember { mutableStateOf(false) }
    var typed by remember { mutableStateOf(filter.value.q) }
    val two = LocalLayout.current.twoPane
    val nodes = rememberLoad(ui, a, ctx.siteId) { ctx.admin.controllers() }
    val doors = rememberLoad(ui, a, ctx.siteId) { ctx.admin.doors() }
    val f = filter.value
    // A new filter or site starts a new list from its first page.
    val paged = remember(a, ctx.siteId, f) {
        Paged<Event>(PAGE, { it.cursor }) { before, after -> ctx.admin.events(f, PAGE, before?.cursor, after?.cursor) }
    }
    val listState = remember(paged) { LazyListState() }
    // The names of the people in the loaded rows and the filter, each asked for until it is known.
    LaunchedEffect(paged.rows.size, f.person) {
        val ids = (paged.rows.mapNotNull { it.person } + listOfNotNull(f.person)).filter { it !in names }.toSet()
        if (ids.isNotEmpty() && ctx.can("people:read"))
            runCatching { ctx.admin.peopleByIds(ids) }.getOrNull()?.forEach { names[it.id] = it.display ?: it.id }
    }
    // The query is applied once typing pauses.
    LaunchedEffect(typed) {
        if (typed.trim() != filter.value.q) {
            delay(400)
            set(filter.value.copy(q = typed.trim()))
        }
    }
    // Where the list was jumped to: the lower bound oldest first, the picked minute newest first.
    val goto = if (f.asc) f.since else f.until?.minus(60)

    ScreenFrame(
        ui, "Events", ctx, hash = "events",
        refresh = { ui.scope.launchIn { paged.start(ui); listState.scrollToItem(0) } },
        menu = { close ->
            // Nothing to export while the list is empty.
            DropdownMenuItem(
                text = { Text("Export as CSV") },
                onClick = { close(); ui.act(ctx.session) { ExportEventsCsv(ui, ctx, filter)() } },
                enabled = paged.rows.isNotEmpty(),
            )
        },
        twoPane = two,
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            ListSearch(typed, { typed = it }, "Door, person, controller or result")
            val narrowing = listOf(f.node != null, f.door != null, f.person != null, f.result.isNotEmpty(), f.card != null, goto != null).count { it }
            FilterBar(narrowing, onClearAll = {
                set(EventFilter(q = f.q, asc = f.asc)); doorName.value = null
            }) {
                FilterBar(ctx, nodes, doors, names, filter, chosen, goto, context, ctx.can("credentials:write|credentials:reveal"),
                    pickNode, doorName, pickDoor, personMenu, pickPerson, pickResult, pickOrder, findCard)
            }
            val list: @Composable () -> Unit = { EventsListContent(ui, paged, listState, two, filter, chosen, names, ctx, a, doorName)() }
            if (two) TwoPanes(list = list, detail = {
                chosen.value?.let { e -> Column(Modifier.verticalScroll(rememberScrollState()).padding(Scale.sp4)) { EventDetail(ui, ctx, e, names) } }
            }) else list()
        }
    }

    // In two panes the detail is already beside the list, so no dialog is shown.
    if (!two) chosen.value?.let { e ->
        AlertDialog(
            onDismissRequest = { chosen.value = null },
            text = { Column(Modifier.verticalScroll(rememberScrollState())) { EventDetail(ui, ctx, e, names) } },
            dismissButton = { TextButton({ copyText(context, eventLine(e, names, ctx.fmt)) }) { Text("Copy") } },
            confirmButton = { OutlinedButton({ chosen.value = null }) { Text("Close") } },
        )
    }
    if (pickPerson.value) AlertDialog(
        onDismissRequest = { pickPerson.value = false },
        confirmButton = { OutlinedButton({ pickPerson.value = false }) { Text("Cancel") } },
        title = { Text("Events of…") },
        text = {
            PersonSearch(ui, ctx, chosen = f.person) { p ->
                names[p.id] = p.display ?: p.id
                set(filter.value.copy(person = p.id)); pickPerson.value = false
            }
        },
    )
    if (findCard.value) {
        var card by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { findCard.value = false },
            confirmButton = {
                Button({ set(filter.value.copy(card = card.trim())); findCard.value = false },
                    enabled = card.isNotBlank()) { Text("Use") }
            },
            dismissButton = { OutlinedButton({ findCard.value = false }) { Text("Cancel") } },
            title = { Text("Events of a card") },
            text = { OutlinedTextField(card, { card = it }, label = { Text("Card number") }, singleLine = true) },
        )
    }
}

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
                // upper bound, e.g. t = 1000 gives until = 1060.
                filter.value = if (f.asc) f.copy(since = t) else f.copy(until = t + 60)
                // Any filter change drops the selected event, since it may no longer be in the
                // filtered list.
                chosen.value = null
            }
        },
        onClear = { filter.value = filter.value.copy(since = null, until = null); chosen.value = null },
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

/** Every pick from a filter menu closes it and drops the chosen event, which the new list may not hold. */
private fun pick(open: MutableState<Boolean>, filter: MutableState<EventFilter>, chosen: MutableState<Event?>, f: EventFilter) {
    open.value = false; filter.value = f; chosen.value = null
}

@Composable
private fun ColumnScope.NodeMenu(ns: List<Controller>, open: MutableState<Boolean>, filter: MutableState<EventFilter>, chosen: MutableState<Event?>) {
    val f = filter.value
    if (f.node != null) {
        TurnRound(f.nodeNot, "Only this", "Everything but this") { pick(open, filter, chosen, f.copy(nodeNot = it)) }
        HorizontalDivider(color = LocalTokens.current.line)
    }
    DropdownMenuItem(text = { DropdownItemLabel("(Any controller)") }, onClick = { pick(open, filter, chosen, f.copy(node = null, nodeNot = false)) })
    ns.forEach { n -> DropdownMenuItem(text = { DropdownItemLabel(n.name.ifEmpty { n.id }) }, onClick = { pick(open, filter, chosen, f.copy(node = n.id)) }) }
}

/** Doors, and the readers of doors with more than one, to narrow to. */
@Composable
private fun ColumnScope.DoorMenu(doors: Loader<List<Door>>, open: MutableState<Boolean>, filter: MutableState<EventFilter>,
                                 chosen: MutableState<Event?>, doorName: MutableState<String?>) {
    val f = filter.value
    if (f.door != null) {
        TurnRound(f.doorNot, "Only this", "Everything but this") { pick(open, filter, chosen, f.copy(doorNot = it)) }
        HorizontalDivider(color = LocalTokens.current.line)
    }
    DropdownMenuItem(text = { DropdownItemLabel("(Any door)") }, onClick = {
        doorName.value = null; pick(open, filter, chosen, f.copy(door = null, reader = null, doorNot = false))
    })
    doors.value.orEmpty().forEach { d ->
        DropdownMenuItem(text = { DropdownItemLabel(d.name) }, onClick = { doorName.value = d.name; pick(open, filter, chosen, f.copy(door = d.id, reader = null)) })
        if (d.readers.size > 1) d.readers.forEach { r ->
            DropdownMenuItem(text = { DropdownItemLabel("${d.name} / ${r.name}") },
                onClick = { doorName.value = d.name; pick(open, filter, chosen, f.copy(door = d.id, reader = r.name)) })
        }
    }
}

/** The menu of a set person filter: turn it round, drop it, or choose someone else. */
@Composable
private fun ColumnScope.PersonMenu(ctx: AccountCtx, open: MutableState<Boolean>, filter: MutableState<EventFilter>,
                                   chosen: MutableState<Event?>, pickPerson: MutableState<Boolean>) {
    val f = filter.value
    TurnRound(f.personNot, "Only them", "Everyone but them") { pick(open, filter, chosen, f.copy(personNot = it)) }
    HorizontalDivider(color = LocalTokens.current.line)
    DropdownMenuItem(text = { DropdownItemLabel("(Anyone)") }, onClick = { pick(open, filter, chosen, f.copy(person = null, personNot = false)) })
    if (ctx.can("people:read")) DropdownMenuItem(text = { DropdownItemLabel("Someone else…") }, onClick = { open.value = false; pickPerson.value = true })
}

/** The kinds of event first, then the single results. */
@Composable
private fun ColumnScope.ResultMenu(open: MutableState<Boolean>, filter: MutableState<EventFilter>, chosen: MutableState<Event?>) {
    val f = filter.value
    DropdownMenuItem(text = { DropdownItemLabel("(Any result)") }, onClick = { pick(open, filter, chosen, f.copy(result = "")) })
    listOf(EventWords.KINDS, EventWords.EXACT).forEach { group ->
        HorizontalDivider(color = LocalTokens.current.line)
        group.forEach { (v, label) -> DropdownMenuItem(text = { DropdownItemLabel(label) }, onClick = { pick(open, filter, chosen, f.copy(result = v)) }) }
    }
}

/** Newest or oldest first; a jump to [goto] is kept, as the lower bound oldest first and the upper one newest first. */
@Composable
private fun ColumnScope.OrderMenu(goto: Long?, open: MutableState<Boolean>, filter: MutableState<EventFilter>, chosen: MutableState<Event?>) {
    listOf(false to "Newest first", true to "Oldest first").forEach { (asc, label) ->
        DropdownMenuItem(text = { DropdownItemLabel(label) }, onClick = {
            pick(open, filter, chosen, filter.value.copy(asc = asc, since = goto.takeIf { asc }, until = goto?.plus(60)?.takeIf { !asc }))
        })
    }
}

/** How an event tells, in [EventWords]' tones. */
private fun toneOf(e: Event): Tone? = when (EventWords.tone(e)) {
    EventWords.Tone.OK -> Tone.OK
    EventWords.Tone.BAD -> Tone.BAD
    EventWords.Tone.WARN -> Tone.WARN
    EventWords.Tone.PLAIN -> null
}

/** One event as a single line of text, for copying. */
internal fun eventLine(e: Event, names: Map<String, String>, fmt: Fmt): String =
    copyLine(fmt.time(e.time), e.doorText ?: e.nodeName, e.reader, EventWords.text(e), e.person?.let { names[it] ?: it }, e.token)

/** One row of the event list: where, what happened in its tone, who, and when. */
@Composable
internal fun EventsRowDetail(e: Event, names: Map<String, String>, ctx: AccountCtx, modifier: Modifier = Modifier) {
    Line(e.doorText ?: e.nodeName.ifEmpty { "Controller" }, modifier, detail = { Small(ctx.fmt.short(e.time)) }) {
        Small(EventWords.text(e), toneOf(e) ?: Tone.MUTED)
        listOfNotNull(e.person?.let { names[it] ?: it }, e.reader).takeIf { it.isNotEmpty() }?.let { Small(it.joinToString(" · ")) }
    }
}

/** An event in full. Its card shows as the server masks it until revealed, which is recorded in the audit log. */
@Composable
private fun EventDetail(ui: Ui, ctx: AccountCtx, e: Event, names: Map<String, String>) {
    var revealed by remember(e) { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(Scale.sp3)) {
        Text(EventWords.text(e), color = toneOf(e)?.let { toneColor(it) } ?: LocalTokens.current.text, style = MaterialTheme.typography.titleLarge)
        EventWords.extra(e, ctx.fmt::time)?.let { Small(it) }
        Prop("When", ctx.fmt.time(e.time) + if (e.timeReliable) "" else " (the controller was unsure of the time)")
        e.doorText?.let { Prop("Door", listOfNotNull(it, e.reader).joinToString(" / ")) }
        if (e.nodeName.isNotEmpty()) Prop("Controller", e.nodeName)
        e.person?.let { Prop("Person", names[it] ?: it) }
        e.token?.let { t ->
            Prop("Card", revealed ?: t, if (e.lost) Tone.BAD else null) {
                listOfNotNull(e.tokenDescription, "Reported lost".takeIf { e.lost }).forEach { Small(it) }
                if (revealed == null && e.id != null && ctx.can("credentials:reveal"))
                    TextButton({ ui.act(ctx.session) { revealed = ctx.admin.revealEvent(e.id) } }) { Text("Reveal") }
            }
        }
    }
}
