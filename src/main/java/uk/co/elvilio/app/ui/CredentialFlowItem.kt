/*
 * Writes one credential's badges into a flow row: a medium-weight label, then a red-toned pill
 * only when it has been reported lost.
 */
package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import uk.co.elvilio.shared.Credential

@OptIn(ExperimentalLayoutApi::class)
@Composable internal fun FlowRowScope.CredentialBadges(c: Credential, ctx: AccountCtx) {
    // An empty description falls back by type: "PIN" for type "PIN", and "Card" for any other
    // type.
    Text(c.description.ifEmpty { if (c.type == "PIN") "PIN" else "Card" },
            fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
    c.lost?.let { Pill("Lost "+ctx.fmt.short(it.at), Tone.BAD,
            Modifier.align(Alignment.CenterVertically)) }
}
