/*
 * Draws a full-width, danger-coloured panel that summarises the current lockdown from homeData
 * and, when tapped, navigates to the lockdown screen for the account. invoke renders nothing when
 * there is no lockdown record. Otherwise a row places a lock icon, a text column and a chevron
 * side by side. The column's lines are built from the record's drill flag, scope, start time
 * (formatted through ctx.fmt), starter, note and door counts.
 */
package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import uk.co.elvilio.app.R

/** Lockdown alert panel; tapping it opens the lockdown screen. */
class LockdownItem(
    private val homeData: HomeData,
    private val tokens: Tokens,
    private val ui: Ui,
    private val account: String,
    private val ctx: AccountCtx,
) {
    @Composable fun invoke(item: LazyItemScope) {
        // A null lockdown returns before any composable is emitted, so this item takes no space in
        // the list.
        val r = homeData.lockdown ?: return
        // remember keyed on ui and account keeps the same click lambda across recompositions, so
        // Panel gets a new onClick only when either changes.
        Panel(
            Modifier.fillMaxWidth().padding(start = Scale.sp4, top = Scale.sp4, end = Scale.sp4),
            color = tokens.dangerBg,
            onClick = remember(ui, account) { { ui.go(Screen.Lockdown(account)) } },
        ) {
            Row(
                Modifier.padding(Scale.sp4),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Scale.sp3),
            ) {
                WebIcon(R.drawable.ic_web_lock, size = 24.dp)
                // weight(1f) gives the text column all width left over by the two icons, which
                // keeps the chevron at the far end.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(if (r.drill) "Lockdown drill" else "Locked down", style = MaterialTheme.typography.titleMedium)
                    // A missing starter shows as "?", and a null or empty note adds no ": note"
                    // suffix.
                    Text(
                        "${r.scope} since ${ctx.fmt.short(r.startedAt)}, by ${r.startedBy ?: "?"}" +
                            (r.note?.takeIf { it.isNotEmpty() }?.let { ": $it" } ?: ""),
                    )
                    // With confirmed 3, five doors and notReached 1 this reads "3 of 5 doors
                    // confirmed · 1 not reached". When notReached is 0 the suffix is dropped, and
                    // when counts is null the whole line is left out.
                    r.counts?.let { c ->
                        Text(
                            "${c.confirmed} of ${r.doors.size} doors confirmed" +
                                (if (c.notReached > 0) " · ${c.notReached} not reached" else ""),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                WebIcon(R.drawable.ic_web_chevron, size = 16.dp)
            }
        }
    }
}
