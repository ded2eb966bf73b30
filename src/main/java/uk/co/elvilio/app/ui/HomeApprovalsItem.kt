/*
 * Draws a clickable home-screen card for pending sign-in approvals, with the accent tint laid over
 * the panel colour and an accent border. Tapping it opens the approvals screen for approvalsAt.
 * The headline counts the approvals and the subtitle shows the first one's text, so data.approvals
 * must not be empty.
 */
package uk.co.elvilio.app.ui

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.dp
import uk.co.elvilio.app.R

// "A sign-in is waiting for you" — accent-tinted, jumps to the full approvals page.
@Composable
internal fun LazyItemScope.HomeApprovalsItem(
    tokens: Tokens, ui: Ui, approvalsAt: String,
    data: HomeData,
) {
    // The click lambda is remembered, keyed on ui and approvalsAt, so it keeps the same identity
    // across recompositions until one of those changes.
    Panel(
        modifier = Modifier.fillMaxWidth()
            .padding(start = Scale.sp4, top = Scale.sp4, end = Scale.sp4),
        color = tokens.tint.compositeOver(tokens.panel),
        border = BorderStroke(1.dp, tokens.accent),
        onClick = remember(ui, approvalsAt) { { ui.go(Screen.Approvals(approvalsAt)) } },
    ) {
        Row(
            modifier = Modifier.padding(Scale.sp4),
            horizontalArrangement = Arrangement.spacedBy(Scale.sp3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WebIcon(R.drawable.ic_web_shield_check, tint = tokens.accent, size = 24.dp)
            // The weight of 1f makes the text take the width left over, which pushes the chevron
            // to the far edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // With one approval this reads "A sign-in is waiting for you", and with three it
                // reads "3 sign-ins are waiting for you".
                Text(
                    if (data.approvals.size == 1) "A sign-in is waiting for you"
                    else "${data.approvals.size} sign-ins are waiting for you",
                    style = MaterialTheme.typography.titleMedium,
                )
                // first() throws NoSuchElementException on an empty list.
                Text(
                    data.approvals.first().text,
                    color = tokens.muted,
                )
            }
            Chevron()
        }
    }
}
