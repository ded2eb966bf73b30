/*
 * Renders the form that asks whether a person may pass a door going in or out, either now or at a
 * chosen time, and shows that check's progress and error. All state lives in MutableState values
 * the caller passes in, so the panel only reads and writes them and recomposes when they change.
 * Every edit to person, direction, door or time sets answer to null, so an answer computed for
 * earlier inputs never stays beside new ones. The button passes the whole set of states to
 * runCheck.
 */
package uk.co.elvilio.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.elvilio.shared.CheckAnswer
import uk.co.elvilio.shared.Door

/**
 * The opt-in is needed because FlowRow is an experimental layout API in Compose Foundation.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class CheckScreenPanel(
    val ui: Ui,
    val ctx: AccountCtx,
    val personName: MutableState<String?>,
    val person: MutableState<String?>,
    val answer: MutableState<CheckAnswer?>,
    val direction: MutableState<String>,
    val pickDoor: MutableState<Boolean>,
    val door: MutableState<Door?>,
    val doors: Loader<List<Door>>,
    val context: Context,
    val at: MutableState<Long?>,
    val busy: MutableState<Boolean>,
    val error: MutableState<String?>,
) {
    /**
     * Declaring this as operator invoke lets a holder draw the panel by calling the instance like
     * a composable function.
     */
    @Composable
    operator fun invoke(): Unit = Column(
        modifier = Modifier.padding(Scale.sp4),
        verticalArrangement = Arrangement.spacedBy(Scale.sp2),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Can ", color = LocalTokens.current.muted)
            // Shows the display name when known, otherwise the raw person value, or an empty
            // string if both are null. Weight with fill false lets a long name shrink so the
            // change button stays on the row, without stretching short names.
            Text(
                personName.value ?: person.value.orEmpty(),
                modifier = Modifier.weight(1f, fill = false),
                fontWeight = FontWeight.SemiBold,
            )
            // Clearing person together with answer leaves no person chosen and no answer.
            TextButton(onClick = {
                person.value = null
                answer.value = null
            }) { Text("change") }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Scale.sp2),
        ) {
            // Each pair holds the value stored in direction and the chip's label. A direction
            // other than in or out leaves both chips unselected.
            listOf(
                "in" to "Going in",
                "out" to "Going out",
            ).forEach { (d, label) ->
                FilterChip(
                    selected = direction.value == d,
                    onClick = { direction.value = d; answer.value = null },
                    label = { Text(label) },
                )
            }
        }
        Column {
            OutlinedButton(onClick = { pickDoor.value = true }, modifier = Modifier.fillMaxWidth()) {
                Text(door.value?.name ?: "choose a door…")
            }
            DropdownMenu(expanded = pickDoor.value, onDismissRequest = { pickDoor.value = false }) {
                // A null list means the loader has not finished, which shows a disabled loading
                // row. An empty list shows an explanatory row whose click does nothing and leaves
                // the menu open.
                doors.value?.let { list ->
                    if (list.isEmpty()) {
                        DropdownMenuItem(text = { Text("No doors in this account.") }, onClick = {})
                    } else {
                        // Choosing a door stores it, drops the old answer and closes the menu.
                        list.forEach { d ->
                            DropdownMenuItem(text = { Text(d.name) }, onClick = {
                                door.value = d; answer.value = null; pickDoor.value = false
                            })
                        }
                    }
                } ?: DropdownMenuItem(text = { Text("loading doors…") }, onClick = {}, enabled = false)
            }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Scale.sp2),
        ) {
            // Null means "now". Any other value is a time in epoch seconds, so the two chips never
            // both show as selected. A new time drops the answer for the old one.
            FilterChip(selected = at.value == null, onClick = { at.value = null; answer.value = null }, label = { Text("now") })
            // The time is picked on the site's wall clock.
            FilterChip(
                selected = at.value != null,
                onClick = { pickDateTime(context, ctx.fmt.zoneId, at.value ?: (System.currentTimeMillis() / 1000)) { at.value = it; answer.value = null } },
                label = { Text("at a time…") },
            )
            // In the site's zone. Nothing is shown for "now".
            at.value?.let { t ->
                Text(
                    ctx.fmt.short(t),
                    color = LocalTokens.current.muted,
                )
            }
        }
        // The button stays disabled until a door is chosen and while a check is running, which
        // blocks a second request. Person is not tested here.
        Button(
            onClick = { runCheck(ui, person, door, busy, error, answer, ctx, direction, at) },
            enabled = door.value != null && !busy.value,
            modifier = Modifier.padding(top = Scale.sp1),
        ) {
            // While busy, a 16 dp spinner takes the place of the label, so the button keeps a
            // small footprint.
            if (busy.value) CircularProgressIndicator(
                Modifier.size(16.dp),
                strokeWidth = 2.dp,
            ) else Text("Check access")
        }
        // Any error text stays under the button until something sets error back to null.
        error.value?.let { Text(it, color = LocalTokens.current.bad) }
    }
}
