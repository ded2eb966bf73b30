package uk.co.elvilio.app.ui

import androidx.compose.runtime.MutableState
import uk.co.elvilio.shared.Admin
import uk.co.elvilio.shared.Door

/** Run one operate action on a door through the active profile. */
internal suspend fun operateDoor(
    c: String,
    ctx: AccountCtx,
    door: Door,
    note: MutableState<String>,
    until: MutableState<String>,
    at: MutableState<Long>,
) {
    // Pulse open is a one-off open with an optional note.
    if (c == "open") {
        ctx.admin.openOnce(door.id, note.value.trim())
        return
    }
    // An empty command clears the override.
    if (c == "") {
        ctx.admin.override(door.id, null)
        return
    }
    val admin: Admin = ctx.admin
    val u = until.value
    // Epoch seconds: "4" gives now plus 14400; "time" passes at.value unchanged; any other choice,
    // "next" included, sets no end time.
    val untilEpoch: Long? = when (u) {
        "1", "4" -> System.currentTimeMillis() / 1000 + u.toLong() * 3600 // +N hours
        "time" -> at.value
        else -> null
    }
    // "next" always arrives here with a null end time.
    admin.override(
        door.id,
        c,
        untilEpoch,
        u == "next",     // until next open
        note.value.trim(),
    )
}
