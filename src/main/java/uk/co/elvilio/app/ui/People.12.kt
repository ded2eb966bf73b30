package uk.co.elvilio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import uk.co.elvilio.shared.CheckAnswer
import uk.co.elvilio.shared.Door

@Composable
fun CheckScreen(ui: Ui, ctx: AccountCtx) {
    var person by remember { mutableStateOf<String?>(null) }
    var personName by remember { mutableStateOf<String?>(null) }
    var door by remember { mutableStateOf<Door?>(null) }
    // Starts as "in" and is sent to the check as this string.
    var direction by remember { mutableStateOf("in") }
    // Stays null until a time is chosen and is passed to the check as is.
    var at by remember { mutableStateOf<Long?>(null) }
    var pickDoor by remember { mutableStateOf(false) }
    var answer by remember { mutableStateOf<CheckAnswer?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Asks the admin service for the chosen person and door; an error clears the last answer.
    fun run() {
        // Nothing is sent until both a person and a door are chosen; otherwise run returns without
        // a call.
        val p = person ?: return
        val d = door ?: return
        ui.scope.launchLook(ui, { busy = it }, {
            error = it
            if (it != null) answer = null
        }) {
            answer = ctx.admin.check(p, d.id, direction, at)
        }
    }
}
