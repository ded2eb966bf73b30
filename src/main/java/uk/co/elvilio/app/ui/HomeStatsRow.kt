/*
 * Renders the home screen's "Now" section as two equal-width tiles built from optional home data:
 * a count of items needing attention and an online/total controller ratio. Each tile shows a dash
 * while its data is null, and tapping it opens the matching screen for the given account.
 */
package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The "Needs attention" + "Controllers online" stat-tile row of the home screen. */
@Composable
internal fun LazyItemScope.HomeStatsRow(hs: HomeData?, ui: Ui, account: String) {
    SectionTitle("Now")
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = Scale.sp4, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(Scale.sp3),
        verticalAlignment = Alignment.Top,
    ) {
        val attention = hs?.attention
        StatTile(
            "Needs attention",
            attention?.toString() ?: "–",
            tone = when {
                // A missing count and a zero count both leave the tile untoned.
                attention == null -> null
                attention == 0 -> null
                // A non-null count implies hs is non-null, so the bad flag alone decides between
                // BAD and WARN.
                hs?.bad == true -> Tone.BAD
                else -> Tone.WARN
            },
            modifier = Modifier.weight(1f),
            onClick = { ui.go(Screen.Attention(account)) },
        )
        val c = hs?.controllers
        val on = hs?.online
        StatTile(
            "Controllers online",
            if (c != null && on != null) "$on / $c" else "–",
            tone = when {
                // For example, online 3 of 5 shows "3 / 5" with WARN, while 5 of 5 gives OK.
                c == null || on == null -> null
                // With zero controllers, 0 / 0 stays untoned rather than OK.
                c == 0 -> null
                on < c -> Tone.WARN
                else -> Tone.OK
            },
            modifier = Modifier.weight(1f),
            onClick = { ui.go(Screen.Controllers(account)) },
        )
    }
}
