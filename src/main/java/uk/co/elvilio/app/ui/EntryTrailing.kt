package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Trailing slot of a list row: a fixed-width count badge slot (only when [Entry.counts]) + chevron.
 *  The badge itself is shown only for a positive count. */
@Composable
internal fun EntryTrailing(entry: Entry) {
    Row(horizontalArrangement = Arrangement.spacedBy(Scale.sp2), verticalAlignment = Alignment.CenterVertically) {
        if (entry.counts) {
            // The min-width box stays even when no badge shows, so chevrons line up across rows
            // that count.
            Box(Modifier.widthIn(min = 32.dp), contentAlignment = Alignment.CenterEnd) {
                // Null, zero or negative counts leave the slot empty.
                if (entry.badge != null && entry.badge > 0) CountBadge(entry.badge, entry.bad)
            }
        }
        Chevron()
    }
}
