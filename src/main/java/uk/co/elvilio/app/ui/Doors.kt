package uk.co.elvilio.app.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import uk.co.elvilio.shared.Alert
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
