package uk.co.elvilio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import uk.co.elvilio.app.widget.WidgetSpec
import uk.co.elvilio.shared.Door
import uk.co.elvilio.shared.Words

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
        Column(scroll, verticalArrangement = Arrangement.spacedBy(4.dp)) {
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
                Text("Until", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 8.dp))
                for ((v, l) in listOf("changed" to "I change it back", "next" to "Its next scheduled change", "1" to "1 hour from now", "4" to "4 hours from now", "time" to "A time…" + (if (until == "time") " " + ctx.fmt.short(at) else ""))) {
                    Row(Modifier.fillMaxWidth().clickable { until = v; if (v == "time") pickDateTime(context, ctx.fmt.zoneId, at) { at = it } }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(until == v, null, Modifier.padding(12.dp)); Text(l)
                    }
                }
            }
            // Capped at 255 characters.
            if (chosen != null && chosen != "") OutlinedTextField(note, { note = it.take(255) }, Modifier.fillMaxWidth(),
                label = { Text("Note (optional)") }, supportingText = { Text("Kept with the change.") })
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Close this first, then go to the other screen.
                if (ctx.can("events:read")) TextButton({ onDismiss(); ui.go(Screen.Events(a, d.id, d.name)) }) { Text("Events") }
                if (d.can?.check == true && d.readers.isNotEmpty()) TextButton({ onDismiss(); ui.go(Screen.Check(a, doorId = d.id)) }) { Text("What can open this") }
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
                // The time is sent as null when ending the override or when until is "changed";
                // otherwise the chosen time goes with the until answer.
                when (c) {
                    "open" -> ctx.api.doorOpen(ctx.account.id, d.id, note.ifEmpty { null })
                    else -> ctx.api.doorOperate(ctx.account.id, d.id, c ?: "", if (c == "") "" else until, if ((c ?: "").isEmpty() || until == "changed") null else at, note, if (c == "") note else null)
                }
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
