package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import uk.co.elvilio.shared.CheckAnswer
import uk.co.elvilio.shared.Door

// ===== check =====
// Screen that checks whether a person may pass a door, optionally at a given time.
@Composable
fun CheckScreen(ui: Ui, ctx: AccountCtx, given: Screen.Check) {
    val context = LocalContext.current
    // Only doors that have readers and allow access checks
    val doors = rememberLoad(ui, ctx.account.id, ctx.siteId) { ctx.admin.doors().filter { it.readers.isNotEmpty() && it.can?.check != false } }
    val person = remember { mutableStateOf<String?>(given.person) }
    // Starts as the ID and is replaced by the display name once a search hit is picked.
    val personName = remember { mutableStateOf<String?>(given.person) }
    val door = remember { mutableStateOf<Door?>(null) }
    val direction = remember { mutableStateOf("in") }
    val at = remember { mutableStateOf<Long?>(given.at) }
    val pickDoor = remember { mutableStateOf(false) }
    val answer = remember { mutableStateOf<CheckAnswer?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // Preselect the given door (or the only one) and run the check at once when person and door were given
    LaunchedEffect(doors.value) {
        val list = doors.value ?: return@LaunchedEffect
        // Keep a door the user already picked when the list reloads. Otherwise take the given
        // door, or the only door if there is exactly one; with several doors and no match, none is
        // chosen.
        if (door.value == null) door.value = list.firstOrNull { it.id == given.door } ?: list.singleOrNull()
        // The answer check makes the automatic run happen once, so a reload of the list does not
        // repeat it. The chosen door may be the single door rather than the given one.
        if (given.person != null && given.door != null && door.value != null && answer.value == null) {
            checkScreenRun(ui, person, door, busy, error, answer, ctx, direction, at)
        }
    }

    ScreenFrame(ui, "Check access", ctx, "check") { p ->
        Column(Modifier.padding(p).fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(Scale.sp2)) {
            if (checkScreenPerson(person) == null) {
                SectionTitle("Can they get in?")
                // An empty or missing display name falls back to the ID.
                PersonSearch(ui, ctx, "Who: name or ID") { hit -> setCheckScreenPerson(person, hit.id); setCheckScreenPersonName(personName, hit.display?.takeIf { it.isNotEmpty() } ?: hit.id) }
            } else {
                Column(Modifier.padding(Scale.sp4), verticalArrangement = Arrangement.spacedBy(Scale.sp3)) {
                    Panel(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(Scale.sp3), verticalArrangement = Arrangement.spacedBy(Scale.sp3)) {
                            // Clearing the person also drops the old answer, so it is not shown
                            // for the next person. Door, direction and time are kept.
                            LabelValue("Who", checkScreenPersonName(personName) ?: checkScreenPerson(person) ?: "—") { EscButton(EscStyle.Ghost, small = true, onClick = { person.value = null; personName.value = null; answer.value = null }) { EscText("change", style = EscText.Mono, color = EscColor.accent) } }
                            SegmentedButton(options = listOf("in", "out"), selected = direction.value, onSelect = { direction.value = it }) { opt, sel -> EscText(opt, style = EscText.Body, color = if (sel) EscColor.inkOnAccent else EscColor.ink) }
                            Field(label = "Door", value = door.value?.name ?: "choose a door", onClick = { pickDoor.value = true }, mono = false)
                            if (pickDoor.value) {
                                Picker("Door", doors.value?.map { it to it.name }, { pickDoor.value = false }) { d -> door.value = d; pickDoor.value = false }
                            }
                            Field(label = "At", value = checkScreenAt(at)?.let { msToLocalInput(it) } ?: "now", hint = "Optional: left blank checks right now", onChange = { at.value = msFromLocalInput(it) })
                            ErrorBox(error.value)
                            // Disabled while busy so two checks cannot overlap.
                            EscButton(small = false, enabled = !busy.value, onClick = { checkScreenRun(ui, person, door, busy, error, answer, ctx, direction, at) }, modifier = Modifier.fillMaxWidth()) { EscText(if (busy.value) "Checking…" else "Check", style = EscText.Body, color = EscColor.inkOnAccent) }
                        }
                    }

                    // The last argument is true when no time is set, meaning the check was for
                    // now.
                    answer.value?.let { r -> CheckResult(ui, ctx, r, checkScreenPersonName(personName) ?: checkScreenPerson(person) ?: "", checkScreenAt(at) == null) }
                }
            }
        }
    }
}
