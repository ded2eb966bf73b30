/*
 * Lays out one audit entry as a row: a text column holding a title, an optional detail line and a
 * time-and-account line, followed by a chevron. The caller's modifier comes first in the chain, so
 * padding applies inside whatever it adds.
 */
package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import uk.co.elvilio.shared.AuditEntry

@Composable
internal fun AuditRowContent(entry: AuditEntry, ctx: AccountCtx, hold: Modifier) {
    Row(
        modifier = hold.fillMaxWidth().padding(horizontal = Scale.sp4, vertical = Scale.sp3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the column all width left after the chevron, keeping the chevron at the
        // row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Title is what the entity is, or the action when there is no entity.
            Text(entry.what?.takeIf { it.isNotEmpty() } ?: entry.action, fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge)
            // The detail line is dropped when about() yields nothing or only repeats the account,
            // which the last line already shows.
            about(entry, ctx.fmt).takeIf { it.isNotEmpty() && it != entry.account }?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 2,
                    overflow = TextOverflow.Ellipsis)
            }
            // The short timestamp and the account are joined by a middle dot.
            Small("${ctx.fmt.short(entry.at)} · ${entry.account}")
        }
        Chevron()
    }
}
