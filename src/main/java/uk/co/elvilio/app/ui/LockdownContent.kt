package uk.co.elvilio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import uk.co.elvilio.shared.LockdownOptions

/**
 * Starting a lockdown: the area to lock, a note, the drill flag and the
 * button that asks to start it.
 */
@Composable
internal fun LockdownContent(
    options: LockdownOptions,
    areaChoices: List<Pair<Int, String>>,
    scope: Int,
    setScope: (Int) -> Unit,
    note: String,
    setNote: (String) -> Unit,
    drill: Boolean,
    setDrill: (Boolean) -> Unit,
    setAsk: (String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(Scale.sp4),
        verticalArrangement = Arrangement.spacedBy(Scale.sp1),
    ) {
        CardTitle("Lock down")

        // The exit-reader sentence follows options.exitsOpen, so the warning matches how exits
        // behave.
        Small(
            "Every card is refused at these doors at once, until someone " +
                "ends it, whatever their schedules or overrides. " +
                (if (options.exitsOpen) {
                    "Exit readers still let people out."
                } else {
                    "Exit readers are locked too."
                }) + " Responders' cards still open them."
        )

        for ((id, label) in areaChoices) {
            // The whole row selects the area, so tapping the label works as well as the radio. If
            // scope matches no id, no choice shows as selected.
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

        // Every edit is cut to its first 255 characters, so a longer paste is silently shortened
        // rather than refused.
        OutlinedTextField(
            value = note,
            onValueChange = { setNote(it.take(255)) },
            modifier = Modifier.fillMaxWidth(),
            label = { NoteLabel() },
        )

        // Tapping the label flips the flag.
        Row(
            Modifier.clickable { setDrill(!drill) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = drill, onCheckedChange = { setDrill(it) })
            Text("This is a drill")
        }

        // Nothing starts here: the button only passes "start" to setAsk.
        Button(
            onClick = { setAsk("start") },
            colors = dangerColors(),
            modifier = Modifier.padding(top = Scale.sp2),
        ) {
            StartLabel()
        }
    }
}
