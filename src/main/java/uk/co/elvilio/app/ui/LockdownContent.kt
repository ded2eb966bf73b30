/*
 * Draws a site's lockdown screen from one LockdownData, the current lockdown and the start
 * options, and asks before every change it makes. Under a lockdown it shows a banner, the allowed
 * actions and the doors; otherwise it shows a notice or a start panel. Buttons never call the
 * admin directly: they put a key in askState ("start", "end", "widen:<id>" or "release:<id>"), and
 * the bottom of invoke turns that key into a ConfirmDialog. Confirming clears the key, runs the
 * admin call through ui.act and refreshes load, which brings new data and reruns lockdownEffect.
 * All choices live in states passed in from outside, so they outlive recomposition.
 */
package uk.co.elvilio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import uk.co.elvilio.shared.Lockdown
import uk.co.elvilio.shared.LockdownDoor
import uk.co.elvilio.shared.LockdownOptions
import uk.co.elvilio.shared.Words

/** The lockdown tab: under lockdown its banner, the controls to widen, release or end it,
 * and its doors; otherwise, where allowed, the choice to lock down the whole site or one
 * of its areas. */
class LockdownContent(private val startedState: MutableState<Boolean>,
                      private val ctx: AccountCtx, private val siteName: String, private val ui: Ui,
                      private val load: Loader<LockdownData>, private val startAreaState: MutableState<Int?>,
                      private val askState: MutableState<String?>, private val startNoteState: MutableState<String>,
                      private val drillState: MutableState<Boolean>) : @Composable (LockdownData) -> Unit {
    @Composable override fun invoke(ld: LockdownData) {
        // Keyed on ld, so it reruns each time a new LockdownData arrives, for example after
        // load.refresh.
        LaunchedEffect(ld) { lockdownEffect(ld, ctx, startedState, startAreaState, askState) }
        val cur = ld.current; val opts = ld.options
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = Scale.sp4)) {
            if (cur != null) {
                item { lockdownBanner(cur, ctx) }
                item { lockdownActions(ctx, cur, opts, askState) }
                item { lockdownIntro() }
                // Keyed by door id, so each door's row keeps its identity when the list changes.
                cardItems(cur.doors, { it.id }) { lockdownDoor(it) }
            } else {
                item { noLockdownHeader(siteName) }
                when {
                    // The permission check comes first, so an account without it sees only this
                    // notice even when the options failed to load; the null check before
                    // !opts.enabled lets that line use opts directly.
                    !ctx.can("doors:lockdown") -> item { noPermissionNotice() }
                    opts == null -> item { noOptionsNotice() }
                    !opts.enabled -> item { disabledNotice(siteName) }
                    else -> {
                        // Empty when the site can't be chosen and no area is offered.
                        val choices = startChoices(opts)
                        if (choices.isEmpty()) item { noChoicesNotice() }
                        else item { StartPanel(opts, choices, startAreaState.value, { startAreaState.value = it },
                            startNoteState.value, { startNoteState.value = it }, drillState.value,
                            { drillState.value = it }) { askState.value = it } }
                    }
                }
            }
        }

        // The confirm dialog for the pending action, if any.
        val action = askState.value
        if (action != null) {
            // Takes the id after the first colon: "widen:12" gives 12, "widen:" gives null, and
            // "start" or "end" have no colon, so the "" default also gives null.
            val targetId = action.substringAfter(':', "").toIntOrNull()
            // Release keys come from the current lockdown's areas and widen keys from the offered
            // areas, so both lists are searched; a null id matches nothing, and a null area then
            // means the whole site or a step down.
            val targetArea = ((cur?.areas ?: emptyList()) + (opts?.areas ?: emptyList()))
                .firstOrNull { targetId != null && it.id == targetId }
            when {
                // A null start area means the whole site; the note is trimmed before sending.
                action == "start" -> ConfirmDialog(
                    "Lock down now?",
                    "Every card is refused at these doors at once. Everyone signed in here sees it.",
                    "Lock down now", onDismiss = { askState.value = null }, destructive = true,
                ) { askState.value = null; ui.act(ctx.session, "Locked down", onDone = load.refresh) {
                    ctx.admin.startLockdown(startAreaState.value, startNoteState.value.trim(), drillState.value) }
                }
                // Needs a current lockdown; if there is none, no dialog is drawn for this key.
                action.startsWith("release:") && cur != null -> ConfirmDialog(
                    title = if (targetArea != null) "Release ${targetArea.name}?"
                        else "Step down to ${cur.areas.joinToString { it.name }}?",
                    message = if (targetArea != null) "${targetArea.name}'s doors go back to " +
                            "their schedules (and any override set before); the rest stay " +
                            "locked down. You confirm it's you with this phone's lock."
                        else "Only ${cur.areas.joinToString { it.name }} stay locked down; the " +
                            "rest of the site's doors go back to their schedules. You confirm " +
                            "it's you with this phone's lock.",
                    confirm = if (targetArea != null) "Release it" else "Step down",
                    onDismiss = { askState.value = null },
                    noteLabel = "Why (optional)",
                ) { note -> askState.value = null; ui.act(ctx.session, "Released", onDone = load.refresh) {
                    // A null targetId asks to step down to the remaining areas rather than release
                    // one area.
                    ctx.admin.releaseLockdown(cur.id, targetId, note.trim()) }
                }
                // A null targetId widens to the whole site; the dialog needs no current lockdown
                // to show.
                action.startsWith("widen:") -> ConfirmDialog(
                    title = if (targetArea != null) "Lock down ${targetArea.name} too?"
                        else "Lock down the whole site?",
                    message = if (targetArea != null) "Its doors are locked down too, in the " +
                        "same lockdown." else "Every door of the site is locked down too, in " +
                        "the same lockdown.",
                    confirm = "Lock them down",
                    onDismiss = { askState.value = null }, destructive = true,
                ) { askState.value = null; ui.act(ctx.session, "Locked down", onDone = load.refresh) {
                    // Widening sends an empty note and keeps the current lockdown's drill flag, or
                    // false when there is no lockdown.
                    ctx.admin.startLockdown(targetId, "", cur?.drill == true) }
                }
                // Ends the whole lockdown by its id, with the optional note trimmed.
                action == "end" && cur != null -> ConfirmDialog(
                    title = "End the lockdown of ${cur.scope}?",
                    message = "Every one of its doors goes back to its schedule, and to any " +
                        "override an operator set before. You confirm it's you with this " +
                        "phone's lock.",
                    confirm = "End it",
                    onDismiss = { askState.value = null },
                    noteLabel = "Why (optional)",
                ) { note -> askState.value = null; ui.act(ctx.session, "Lockdown ended", onDone = load.refresh) {
                    ctx.admin.endLockdown(cur.id, note.trim()) }
                }
            }
        }
    }
}

/**
 * Starting a lockdown: the area to lock, a note, the drill flag and the
 * button that asks to start it.
 */
@Composable
internal fun StartPanel(
    options: LockdownOptions,
    areaChoices: List<Pair<Int?, String>>,
    scope: Int?,
    setScope: (Int?) -> Unit,
    note: String,
    setNote: (String) -> Unit,
    drill: Boolean,
    setDrill: (Boolean) -> Unit,
    setAsk: (String) -> Unit,
) {
    // Holds no state of its own: every value comes in and every change goes out through the
    // setters.
    Column(
        modifier = Modifier.padding(Scale.sp4),
        verticalArrangement = Arrangement.spacedBy(Scale.sp1),
    ) {
        CardTitle("Lock down")

        Small(
            "Every card is refused at these doors at once, until someone " +
                "ends it, whatever their schedules or overrides. " +
                (if (options.exitsOpen) {
                    "Exit readers still let people out."
                } else {
                    "Exit readers are locked too."
                }) + " Responders' cards still open them."
        )

        // One radio row per choice; the site row has a null id, so a null scope selects it.
        for ((id, label) in areaChoices) {
            Row(
                Modifier.fillMaxWidth().clickable { setScope(id) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = scope == id,
                    onClick = { setScope(id) },
                )
                Text(label)
            }
        }

        // Input is cut to 255 characters, so pasted text longer than that is truncated.
        OutlinedTextField(
            value = note,
            onValueChange = { setNote(it.take(255)) },
            modifier = Modifier.fillMaxWidth(),
            label = { NoteLabel() },
        )

        // The whole row toggles the flag, not just the box.
        Row(
            Modifier.clickable { setDrill(!drill) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = drill, onCheckedChange = { setDrill(it) })
            Text("This is a drill")
        }

        // Only asks: the lockdown starts from the confirm dialog in invoke.
        Button(
            onClick = { setAsk("start") },
            colors = dangerColors(),
            modifier = Modifier.padding(top = Scale.sp2),
        ) {
            StartLabel()
        }
    }
}

/** Both reads for the lockdown screen, held as one value. */
class LockdownData(
    val current: Lockdown?,
    val options: LockdownOptions?,
)

/** What a lockdown may be started on, each id with its label. */
private fun startChoices(opts: LockdownOptions): List<Pair<Int?, String>> = buildList {
    /**
     * The site comes first with a null id, so lockdownEffect's default falls on the whole site
     * when it is offered.
     */
    if (opts.site) add(null to "Every door of the site (${opts.siteDoors})")
    /**
     * The plural is chosen by count: 1 gives "(1 door)" and 3 gives "(3 doors)".
     */
    opts.areas.forEach { add(it.id to "${it.name} (${it.doors} door${if (it.doors == 1) "" else "s"})") }
}

/** Keeps the start choice to one that is offered, and once, when the screen was opened to start
 *  a lockdown, asks to start one if none is on and this account may. */
private fun lockdownEffect(ld: LockdownData, ctx: AccountCtx, startedState: MutableState<Boolean>,
                           startAreaState: MutableState<Int?>, askState: MutableState<String?>) {
    // If the stored choice is no longer offered, for example area 7 after it was removed, it
    // resets to the first choice; a null choice stays when the site is offered.
    ld.options?.let { o ->
        val ids = startChoices(o).map { it.first }
        if (ids.isNotEmpty() && startAreaState.value !in ids) startAreaState.value = ids.first()
    }
    // startedState is held outside, so the automatic ask happens only on the first data, not on
    // later refreshes.
    if (startedState.value) return
    // Set before the check below, so even a failed check uses up the one attempt.
    startedState.value = true
    if (ld.current == null && ctx.can("doors:lockdown") && ld.options?.enabled == true) askState.value = "start"
}

@Composable
private fun lockdownBanner(cur: Lockdown, ctx: AccountCtx) {
    Panel(Modifier.fillMaxWidth().padding(horizontal = Scale.sp4), color = LocalTokens.current.dangerBg) {
        Column(Modifier.padding(Scale.sp4), verticalArrangement = Arrangement.spacedBy(Scale.sp1)) {
            Text((if (cur.drill) "Lockdown drill: " else "Locked down: ") + cur.scope, style = MaterialTheme.typography.titleMedium)
            // An unknown starter shows as "?", and an empty note adds nothing.
            Text("Since ${ctx.fmt.short(cur.startedAt)}, by ${cur.startedBy ?: "?"}" +
                (cur.note?.takeIf { it.isNotEmpty() }?.let { ": $it" } ?: ""))
            // Sending and not-reached counts appear only when above zero: 3 confirmed of 5 with 2
            // sent reads "3 of 5 doors confirmed · 2 sending".
            cur.counts?.let { c ->
                Text("${c.confirmed} of ${cur.doors.size} doors confirmed" + (if (c.sent > 0) " · ${c.sent} sending" else "") +
                    (if (c.notReached > 0) " · ${c.notReached} not reached" else ""), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Widen to the whole site or another area, release an area or step down, and end: each asks first. */
@Composable
private fun lockdownActions(ctx: AccountCtx, cur: Lockdown, opts: LockdownOptions?, askState: MutableState<String?>) {
    // Without the permission no action is offered, not even ending.
    if (!ctx.can("doors:lockdown")) return
    Column(Modifier.padding(Scale.sp4), verticalArrangement = Arrangement.spacedBy(Scale.sp2)) {
        if (!cur.whole && opts?.site == true) OutlinedButton({ askState.value = "widen:" }) { Text("Lock down the whole site") }
        // Offers only the areas not already in this lockdown, each as its own widen key.
        if (!cur.whole) opts?.areas?.filter { a -> cur.areas.none { it.id == a.id } }?.forEach { a ->
            OutlinedButton({ askState.value = "widen:${a.id}" }) { Text("Lock down ${a.name} too") }
        }
        // A whole-site lockdown steps down to its areas; one of several areas is released alone.
        if (cur.whole && cur.areas.isNotEmpty())
            OutlinedButton({ askState.value = "release:" }) { Text("Step down to ${cur.areas.joinToString { it.name }}") }
        // A lockdown of a single area has no release buttons; it can only be ended.
        if (!cur.whole && cur.areas.size > 1) cur.areas.forEach { a ->
            OutlinedButton({ askState.value = "release:${a.id}" }) { Text("Release ${a.name}") }
        }
        Button({ askState.value = "end" }) { Text("End the lockdown") }
    }
}

@Composable
private fun lockdownIntro() = Column(Modifier.padding(horizontal = Scale.sp4, vertical = Scale.sp2)) { SectionTitle("Its doors") }

/**
 * The pill label comes from the word table, or the raw status if the table has no entry;
 * "confirmed" is OK, "sent" is WARN and any other status is BAD.
 */
@Composable
private fun lockdownDoor(d: LockdownDoor) = Line(d.name, title2 = {
    if (d.status.isNotEmpty()) Pill(Words.LOCKDOWN_DOOR[d.status] ?: d.status,
        when (d.status) { "confirmed" -> Tone.OK; "sent" -> Tone.WARN; else -> Tone.BAD })
}) { d.controller?.let { Small("Controller $it") } }

@Composable
private fun noLockdownHeader(siteName: String) =
    Text("No lockdown at $siteName", Modifier.padding(horizontal = Scale.sp4), style = MaterialTheme.typography.titleMedium)

@Composable
private fun noPermissionNotice() = Small("You can't lock doors down here.", modifier = Modifier.padding(Scale.sp4))

@Composable
private fun noOptionsNotice() = Small("The lockdown choices couldn't be loaded; refresh to try again.", modifier = Modifier.padding(Scale.sp4))

@Composable
private fun disabledNotice(siteName: String) = Small("Lockdowns are turned off at $siteName.", modifier = Modifier.padding(Scale.sp4))

@Composable
private fun noChoicesNotice() = Small("No doors here can be locked down.", modifier = Modifier.padding(Scale.sp4))
