package uk.co.elvilio.app.ui

import android.app.DatePickerDialog
import android.app.StatusBarManager
import android.app.TimePickerDialog
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.TileService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import uk.co.elvilio.app.R
import uk.co.elvilio.app.widget.DoorTile
import uk.co.elvilio.app.widget.TILE
import uk.co.elvilio.app.widget.WidgetSpec
import uk.co.elvilio.app.widget.WidgetStore
import uk.co.elvilio.app.widget.Widgets
import uk.co.elvilio.shared.Alert
import uk.co.elvilio.shared.Controller
import uk.co.elvilio.shared.Door
import uk.co.elvilio.shared.Words

/** Date-then-time picker that reads the zone the dates are in and
 *  yields epoch seconds. Cancelling the time picker cancels the whole pick. */
fun pickDateTime(context: Context, zone: ZoneId, initial: Long, past: Boolean = false, onPicked: (Long) -> Unit) {
    val z = ZonedDateTime.ofInstant(Instant.ofEpochSecond(initial), zone)
    // DatePickerDialog months run 0 to 11, so March is passed in as 2 and read back as m + 1.
    val d = DatePickerDialog(context, { _, y, m, day ->
        TimePickerDialog(context, { _, h, min ->
            onPicked(ZonedDateTime.of(y, m + 1, day, h, min, 0, 0, zone).toEpochSecond())
        }, z.hour, z.minute, true).show()
    }, z.year, z.monthValue - 1, z.dayOfMonth)
    // maxDate is in milliseconds. Only future dates are blocked; a later time on today can still
    // be picked.
    if (past) d.datePicker.maxDate = System.currentTimeMillis()
    d.show()
}

/** Alerts of severity bad or warn attached to any of the given keys.
 *  Keys match exactly or, when they end in a colon, by prefix. */
fun List<Alert>.about(vararg keys: String): List<Alert> =
    filter { a -> (a.severity == "bad" || a.severity == "warn") && keys.any { k -> if (k.endsWith(":")) a.key.startsWith(k) else a.key == k } }

/** One line per alert; tapping a line opens its attention screen. */
@Composable
fun AttentionLines(ui: Ui, ctx: AccountCtx, items: List<Alert>) {
    // An answered alert is always muted, whatever its severity.
    items.forEach { a ->
        val tone = when (a.response) { null -> if (a.severity == "bad") Tone.BAD else Tone.WARN; else -> Tone.MUTED }
        Small(
            (if (a.response != null) "Answered: " else "Needs attention: ")
                + (a.text?.ifBlank { null } ?: Words.alertFallback(a.key, null)),
            tone,
            Modifier.clickable { ui.go(Screen.Attention(ctx.account.id, a.key)) },
        )
    }
}

/** The note beneath the door's status when its controller is out of service or
 *  offline; null when there is no controller status or it was heard from recently. */
fun controllerNote(d: Door, fmt: Fmt): Triple<Tone, String, String>? {
    val s = d.nodeStatus ?: return null
    if (s.outOfService) return Triple(Tone.MUTED, "out of service",
        "Its controller is out of service: what it does now isn't reported here.")
    // Out of service is checked first, so it outranks a controller that has never connected.
    val seen = s.lastSeen ?: return Triple(Tone.WARN, "offline", "Its controller has never connected.")
    // Offline once not heard from for two minutes.
    if (System.currentTimeMillis() / 1000 - seen >= 120L)
        // Both sides are epoch seconds: 119 seconds after lastSeen still counts as online, and 120
        // is offline.
        return Triple(Tone.WARN, "offline",
            "Its controller hasn't been heard from since ${fmt.short(seen)}. It keeps working this door on "
            + "the rules it holds, but nothing shown here is confirmed.")
    return null
}

/** A loaded doors view: the doors and the alerts. */
data class DoorsData(
    val doors: List<Door>,
    val alerts: List<Alert>,
)

@Composable
fun DoorsScreen(ui: Ui, ctx: AccountCtx, focus: Int?) {
    // Reloads every 10 seconds and starts over when the account or site changes.
    val bundle = rememberLoad(ui, ctx.account.id, ctx.siteId, every = 10_000L) {
        DoorsData(
            doors = ctx.admin.doors(),
            alerts = if (ctx.can("nodes:read")) runCatching { ctx.admin.status().alerts } .getOrDefault(emptyList()) else emptyList(),
        )
    }
    val operate = remember { mutableStateOf<Door?>(null) }
    val filter = remember { mutableStateOf("") }
    val list = rememberLazyListState()
    val twoPane = LocalLayout.current.twoPane

    ScreenFrame(
        ui, "Doors", ctx, "doors",
        refresh = bundle.refresh,
        twoPane = twoPane,
    ) { pad ->
        Loaded(bundle, Modifier.padding(pad)) { data ->
            // Scroll to and open the door given as focus once it is in the list (after the header
            // item); only on the first load, so a reload doesn't open it again.
            LaunchedEffect(focus) {
                val doors = bundle.value?.doors ?: return@LaunchedEffect
                val i = doors.indexOfFirst { it.id == focus }
                if (focus != null && i >= 0) { list.animateScrollToItem(i + 1); operate.value = doors[i] }
            }
            val q = filter.value.trim()
            val doors = data.doors
                .filter { q.isBlank() || it.name.contains(q, true) || (it.nodeName ?: "").contains(q, true) }
            if (!twoPane) DoorsListContent(list, doors, data, false, ctx, ui, filter, operate)
            else TwoPanes(list = { DoorsListContent(list, doors, data, true, ctx, ui, filter, operate) }, detail = {
                operate.value?.let { d ->
                    // The pane shows the door as loaded now, so a reload updates it in place; its
                    // choices start afresh for each door.
                    key(d.id) { Operate(ui, ctx, data.doors.firstOrNull { it.id == d.id } ?: d, pane = true,
                        onDone = { bundle.refresh() }, onDismiss = { operate.value = null }) }
                } ?: EmptyNote("Choose a door to operate it.")
            })
        }
    }
    // Only the single-pane layout opens Operate as an overlay here; finishing it clears the
    // selection and reloads the list.
    operate.value?.takeIf { !twoPane }?.let { d ->
        Operate(ui, ctx, d, pane = false,
            onDone = { operate.value = null; bundle.refresh() },
            onDismiss = { operate.value = null })
    }
}

@Composable
internal fun DoorsListContent(
    listState: LazyListState,
    doors: List<Door>,
    data: DoorsData,
    two: Boolean,
    ctx: AccountCtx,
    ui: Ui,
    query: MutableState<String>,
    operate: MutableState<Door?>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(vertical = Scale.sp4),
    ) {
        item { DoorsHeader(doors, data, query) }
        if (doors.isEmpty()) {
            item { EmptyDoors() }
        }
        // A row is marked selected only when two is true and its id matches the door in operate.
        cardItems(
            doors,
            key = { it.id },
            selected = { two && it.id == operate.value?.id },
        ) { d ->
            val can = d.can
            // A door counts as operable only when it has both a relay and a node and the account
            // may operate or open it; either permission is enough.
            val operable = d.relay != null && d.node != null && (can?.operate == true || can?.open == true)
            val controller = controllerNote(d, ctx.fmt)
            HoldRow(onClick = { operate.value = d },
                copy = { copyLine(d.name, Words.doorMode(d), Words.doorWhy(d),
                    d.nodeName?.let { "controller $it" }) },
                actions = listOfNotNull(
                    if (operable) RowAction("Operate…") { operate.value = d } else null,
                    if (ctx.can("events:read")) RowAction("Events for this door") {
                        ui.go(Screen.Events(ctx.account.id, d.id, d.name))
                    } else null,
                    if (can?.open == true && d.relay != null && d.node != null)
                        RowAction("Put on the home screen") {
                            // Unlike Operate, this entry needs the open permission itself, and the
                            // door must still have a relay and a node.
                            putOnHomeScreen(ui, WidgetSpec("door", ctx.account.id, ctx.siteId, d.id, d.name))
                        }
                    else null,
                ),
            ) { hold ->
                Line(
                    title = d.name,
                    modifier = hold,
                    title2 = { DoorRowTitle(d) },
                ) {
                    if (d.source == "v2") Tag("v2")
                    // The contact mode, in words
                    Words.doorModeInfo(d)?.let { Small(it) }
                    // What the door is doing and, if timed, until when, as one line
                    val why = listOfNotNull(
                        Words.doorWhy(d),
                        d.state?.until?.let { "until ${ctx.fmt.short(it)}" },
                    ).joinToString(", ").replaceFirstChar { it.uppercase() }
                    // With neither part present the joined text is empty, so no line is drawn.
                    if (why.isNotEmpty()) Small(why)
                    when {
                        // This check comes first, so a door with no controller name never shows a
                        // controller note.
                        d.nodeName == null -> Small("Not wired yet", Tone.WARN)
                        // The controller's own account of this door (see
                        // controllerNote), only while the door has a relay
                        controller != null && d.relay != null ->
                            Small("Controller ${d.nodeName} ${controller.second}: not confirmed",
                                controller.first)
                        else -> Small("Controller ${d.nodeName}")
                    }
                    // Alerts for this door are found under three keys, each built from its id.
                    AttentionLines(ui, ctx,
                        data.alerts.about("doorin:${d.id}", "lockmon:${d.id}", "override:${d.id}"))
                    // Shown only for doors that have a relay and a node but lack the permission,
                    // so it never repeats the "Not wired yet" reason.
                    if (!operable && d.relay != null && d.node != null) Small("You can't operate this door")
                }
            }
        }
    }
}

/** The filter field and the count above the doors. */
@Composable
private fun DoorsHeader(doors: List<Door>, data: DoorsData, query: MutableState<String>) = Column {
    ListSearch(query.value, { query.value = it }, "Filter doors")
    ListCount(if (doors.size == data.doors.size) "${doors.size} doors" else "${doors.size} of ${data.doors.size} doors")
}

@Composable
private fun EmptyDoors() = EmptyNote("No doors to show.")

/** The door's state beside its name, in the tone of what it means for who gets through. */
@Composable
private fun DoorRowTitle(d: Door) = Pill(Words.doorMode(d), when (d.state?.mode) {
    "lockdown" -> Tone.BAD; "unlocked" -> Tone.WARN; "normal" -> Tone.OK; else -> Tone.MUTED
})

@Composable fun Operate(ui: Ui, ctx: AccountCtx, d: Door, pane: Boolean, onDone: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current

    // A door counts as wired only with both a relay and a node; without both, nothing can be
    // operated.
    val wired = d.relay != null && d.node != null
    val mayOpen = wired && d.can?.open == true
    val mayOperate = wired && d.can?.operate == true
    val v2 = d.source == "v2"

    // Open stays on its own: it asks to open the door once, for anyone with open.
    val choices = buildList {
        if (mayOpen) add("open" to "Open once: the lock opens briefly, as for a valid card")
        // The empty value means "end the override". It skips the Until question and the note
        // field, and is sent with an empty until and no time.
        if (mayOperate && d.override != null) add("" to "Back to its schedule (end the override)")
        // A v2 controller can't hold a door unlocked, so this choice is never offered there.
        if (mayOperate && !v2) add("unlocked" to "Unlock: hold it unlocked")
        if (mayOperate) add("lockdown" to "Lock down: refuse every card")
        if (mayOperate) add("normal" to "Normal: a valid card opens it, whatever its schedule says")
    }
    // Starts on the first offered choice, so it is null only when nothing is offered, which keeps
    // Apply disabled.
    var chosen by remember { mutableStateOf(choices.firstOrNull()?.first) }
    var until by remember { mutableStateOf("changed") }
    // Epoch seconds, defaulting to one hour ahead. For example, 1700000000 becomes 1700003600. It
    // is used only when the until answer is not "changed".
    var at by remember { mutableStateOf(System.currentTimeMillis() / 1000 + 3600) }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val a = ctx.account.id
    val title = if (choices.isEmpty()) d.name else "Operate " + d.name

    val body: @Composable () -> Unit = {
        val scroll = if (pane) Modifier else Modifier.verticalScroll(rememberScrollState())
        Column(scroll, verticalArrangement = Arrangement.spacedBy(Scale.sp1)) {
            Text("Now: ${Words.doorMode(d)}${Words.doorWhy(d)?.let { " ($it)" } ?: ""}")
            Words.doorModeInfo(d)?.let { Small(it) }
            d.override?.let { o -> Small("Override by ${o.by ?: "?"}${o.at?.let { " at " + ctx.fmt.short(it) } ?: ""}${if (o.note.isNotEmpty()) ": " + o.note else ""}.") }
            controllerNote(d, ctx.fmt)?.let { (tone, _, m) -> Small(m, tone) }
            if (v2 && mayOperate) Small("A v2 controller can't hold a door unlocked; it can be locked down or opened once.", Tone.WARN)
            if (choices.isEmpty()) Small(
                if (!wired) "This door has no lock on a controller, so there is nothing to operate."
                else "You can't operate this door.",
            )
            for ((v, l) in choices) Row(Modifier.fillMaxWidth().clickable { chosen = v }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(chosen == v, { chosen = v }); Text(l)
            }

            // Until question: only where the first answer holds the door rather than
            // opening it once.
            if (chosen != null && chosen != "open" && chosen != "") {
                Text("Until", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = Scale.sp2))
                for ((v, l) in listOf("changed" to "I change it back", "next" to "Its next scheduled change", "1" to "1 hour from now", "4" to "4 hours from now", "time" to "A time…" + (if (until == "time") " " + ctx.fmt.short(at) else ""))) {
                    Row(Modifier.fillMaxWidth().clickable { until = v; if (v == "time") pickDateTime(context, ctx.fmt.zoneId, at) { at = it } }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(until == v, null, Modifier.padding(12.dp)); Text(l)
                    }
                }
            }
            // Capped at 255 characters.
            if (chosen != null && chosen != "") OutlinedTextField(note, { note = it.take(255) }, Modifier.fillMaxWidth(),
                label = { Text("Note (optional)") }, supportingText = { Text("Kept with the change.") })
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Scale.sp2)) {
                // Close this first, then go to the other screen.
                if (ctx.can("events:read")) TextButton({ onDismiss(); ui.go(Screen.Events(a, d.id, d.name)) }) { Text("Events") }
                if (d.can?.check == true && d.readers.isNotEmpty()) TextButton({ onDismiss(); ui.go(Screen.Check(a, door = d.id)) }) { Text("What can open this") }
            }
            // A Quick Settings tile only makes sense for someone allowed to open the door.
            if (mayOpen) TextButton({ putOnQuickSettings(ui, ctx, d) }) { Text("Put on Quick Settings") }
            TextButton({ putOnHomeScreen(ui, WidgetSpec("door", ctx.account.id, ctx.siteId, d.id, d.name)) }) { Text("Put on Home screen") }
        }
    }
    val confirm = @Composable {
        val label = if (chosen == "open") "Open" else "Apply"
        // With no choices there is no confirm button, and the dialog offers only Close.
        if (choices.isNotEmpty()) Button(onClick = {
            val c = chosen
            ui.act(ctx.session, if (c == "open") "${d.name}: open sent" else "Done", { busy = it }, onDone = onDone) {
                operateDoor(c ?: "", ctx, d, note, until, at)
            }
        }, enabled = !busy && chosen != null) { Text(label) }
    }

    // The pane layout shows everything inline, while the dialog splits the body and confirm button
    // into their own slots.
    if (pane) Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Scale.sp4)) {
        Panel(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(Scale.sp4), verticalArrangement = Arrangement.spacedBy(Scale.sp3)) {
                CardTitle(title)
                body()
                Row(horizontalArrangement = Arrangement.spacedBy(Scale.sp2)) { confirm() }
            }
        }
    } else AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirm,
        dismissButton = { OutlinedButton(onDismiss) { Text(if (choices.isEmpty()) "Close" else "Cancel") } },
        title = { Text(title, style = MaterialTheme.typography.titleLarge) },
        text = body,
    )
}

/** Run one operate action on a door through the active profile. */
internal suspend fun operateDoor(
    c: String,
    ctx: AccountCtx,
    door: Door,
    note: String,
    until: String,
    at: Long,
) {
    // Pulse open is a one-off open with an optional note.
    if (c == "open") {
        ctx.admin.openOnce(door.id, note.trim())
        return
    }
    // An empty command clears the override.
    if (c == "") {
        ctx.admin.override(door.id, null)
        return
    }
    // Epoch seconds: "4" gives now plus 14400; "time" passes at unchanged; any other choice,
    // "next" included, sets no end time.
    val untilEpoch: Long? = when (until) {
        "1", "4" -> System.currentTimeMillis() / 1000 + until.toLong() * 3600 // +N hours
        "time" -> at
        else -> null
    }
    // "next" always arrives here with a null end time.
    ctx.admin.override(
        door.id,
        c,
        untilEpoch,
        until == "next",     // until next open
        note.trim(),
    )
}

@Composable
fun LockdownScreen(ui: Ui, ctx: AccountCtx, start: Boolean = false) {
    // Current lockdown, plus the options only when the account may start one; a failed options call leaves them null.
    val load = rememberLoad(ui, ctx.account.id, ctx.siteId, every = 3000L) {
        // Only the first listed lockdown counts; an empty list reads as no lockdown.
        val lockdown = ctx.admin.lockdowns().firstOrNull()
        val options = if (ctx.can("doors:lockdown")) {
            runCatching { ctx.admin.lockdownOptions() }.getOrNull()
        } else {
            null
        }
        LockdownData(lockdown, options)
    }
    val ask = remember { mutableStateOf<String?>(null) }
    val startArea = remember { mutableStateOf<Int?>(null) }
    val startNote = remember { mutableStateOf("") }
    val drill = remember { mutableStateOf(false) }
    // Fallback wording for the status line when no site is set.
    val siteName = ctx.site?.name ?: "this site"
    // Keyed on start, so a new start value resets it; it begins false only when start is true.
    val started = remember(start) { mutableStateOf(!start) }
    // The home-screen item appears only when a site is set, since the widget spec needs its id and
    // name.
    ScreenFrame(
        ui, "Lockdown", ctx, "doors", load.refresh,
        menu = { close ->
            ctx.site?.let { s ->
                DropdownMenuItem(
                    text = { Text("Add to home screen") },
                    onClick = {
                        close()
                        putOnHomeScreen(ui, WidgetSpec("lockdown", ctx.account.id, s.id, name = s.name))
                    },
                )
            }
        },
    ) { pad ->
        Loaded(load, Modifier.padding(pad)) { data ->
            LockdownContent(started, ctx, siteName, ui, load, startArea, ask, startNote, drill)(data)
        }
    }
}

/** A loaded controllers view: the nodes and the alerts. */
class ControllersData(
    val nodes: List<Controller>,
    val alerts: List<Alert>,
)

@Composable
fun ControllersScreen(ui: Ui, ctx: AccountCtx) {
    // This reloads every 15 seconds and starts over when the account or site changes.
    val devices = rememberLoad(ui, ctx.account.id, ctx.siteId, every = 15_000L) {
        // Decommissioned controllers are left out, and the rest are ordered by name.
        val nodes = ctx.admin.controllers().filter { !it.decommissioned }.sortedBy { it.name }
        // A failing status call shouldn't sink the list; the alerts then fall back to none.
        ControllersData(nodes, runCatching { ctx.admin.status().alerts }.getOrDefault(emptyList()))
    }
    var query by remember { mutableStateOf("") }
    ScreenFrame(ui, "Controllers", ctx, "controllers", refresh = devices.refresh) { pad ->
        Loaded(devices, Modifier.padding(pad)) { data ->
            // The needle is trimmed, so a blank query matches every controller.
            val needle = query.trim().lowercase()
            val list = data.nodes.filter {
                needle.isEmpty() ||
                    it.name.lowercase().contains(needle) ||
                    it.kind.lowercase().contains(needle)
            }
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = Scale.sp4)) {
                item { ListSearch(query, { query = it }, "Filter controllers") }
                item { ListCount("${data.nodes.count { online(it) }} of ${data.nodes.size} online") }
                if (list.isEmpty()) item { EmptyNote(if (query.isNotEmpty()) "No controllers match." else "No controllers here.") }
                // Keying by id keeps each card's state across reloads and reordering.
                cardItems(list, key = { it.id }) { ControllerRow(ui, ctx, it, data.alerts) }
            }
        }
    }
}

/** Online while heard from within two minutes, as for a door's controller (see controllerNote). */
private fun online(c: Controller) = c.lastSeen?.let { System.currentTimeMillis() / 1000 - it < 120L } == true

/** A controller: online or when last seen, out of service, its battery and its alerts. */
@Composable
private fun ControllerRow(ui: Ui, ctx: AccountCtx, c: Controller, alerts: List<Alert>) {
    val oos = c.outOfService
    val on = online(c)
    Line(c.name, title2 = {
        // Out of service outranks being offline, as in controllerNote.
        if (oos != null) Pill("out of service", Tone.MUTED)
        else if (on) Pill("online", Tone.OK) else Pill("offline", Tone.WARN)
    }) {
        if (c.kind.isNotEmpty()) Small(c.kind)
        if (!on) Small("Last seen ${Fmt.ago(c.lastSeen)}")
        oos?.let { Small("Out of service" + (it.by?.let { b -> " by $b" } ?: "") + (it.note?.let { n -> ": $n" } ?: "")) }
        c.battery?.let { b ->
            Small("Battery " + (Words.BATTERY[b.state] ?: b.state) + (b.mv?.let { " ($it mV)" } ?: ""),
                when (b.state) { "low" -> Tone.WARN; "critical", "missing" -> Tone.BAD; else -> null })
        }
        AttentionLines(ui, ctx, alerts.about("offline:${c.id}", "oos:${c.id}", "rules:${c.id}", "alarm:${c.id}",
            "nodeerr:${c.id}", "fwold:${c.id}"))
    }
}

/** Lockdown widgets are pinned straight away at the small size; any other kind is first offered to the user. */
fun putOnHomeScreen(ui: Ui, spec: WidgetSpec) {
    if (spec.kind == "lockdown") {
        pinWidget(ui, spec, small = true)
        return
    }
    ui.widgetAsk = spec
}

/** Asks the launcher to pin the widget; if it can't, tells the user how to add it by hand. */
fun pinWidget(ui: Ui, spec: WidgetSpec, small: Boolean) {
    // A false result means the launcher couldn't be asked to pin the widget.
    if (!Widgets.pin(ui.activity, spec, small)) ui.say(
        "This home screen can't be asked: long-press it, choose Widgets, then elvilio"
    )
}

/** Asks for the full widget or the small one, then pins it. */
@Composable
fun WidgetSizeDialog(ui: Ui, spec: WidgetSpec, onDismiss: () -> Unit) {
    val door = spec.kind == "door"
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Put ${spec.name} on the home screen") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Scale.sp2)) {
                Text("Full: " + stringResource(if (door) R.string.widget_door_description else R.string.widget_site_description))
                Text("Small: " + stringResource(if (door) R.string.widget_door_button_description else R.string.widget_site_dot_description))
            }
        },
        confirmButton = { Button({ onDismiss(); pinWidget(ui, spec, small = false) }) { Text("Full") } },
        dismissButton = { OutlinedButton({ onDismiss(); pinWidget(ui, spec, small = true) }) { Text("Small") } },
    )
}

/** Set a door as the Quick Settings tile target, and (API 33+) offer to add the tile
 *  straight to Quick Settings; older versions are told how to add it by hand. */
fun putOnQuickSettings(ui: Ui, ctx: AccountCtx, d: Door) {
    val activity = ui.activity
    WidgetStore(activity).save(
        TILE,
        WidgetSpec("door", ctx.account.id, ctx.siteId, d.id, d.name),
    )
    val cn = ComponentName(activity, DoorTile::class.java)
    // Runs after the save so that, when the system binds the tile to refresh it, the tile picks up
    // the newly chosen door.
    TileService.requestListeningState(activity, cn)
    // requestAddTileService only exists from API 33.
    if (Build.VERSION.SDK_INT >= 33) {
        val sbm = activity.getSystemService(StatusBarManager::class.java)!!
        val icon = Icon.createWithResource(activity, R.drawable.ic_web_door)
        // A result of 0 is the "not added" code; any other code, including "already added", is
        // reported as on Quick Settings.
        sbm.requestAddTileService(cn, d.name, icon, activity.mainExecutor) { result ->
            ui.say(
                if (result == null || result != 0) "${d.name} is on Quick Settings: Open once, after your phone's lock"
                else "Not added",
            )
        }
    } else ui.say("${d.name} is the door for the elvilio tile: add “Open a door” from Quick Settings' edit (the pencil)")
}
