/*
 * Renders the cards and PINs of one person as a header row followed by one row per credential. The
 * header shows the count and, when cardsOk is true and the person is active, a button that sets
 * give to true. Each credential row shows badges, token text, validity range and any lost details,
 * and non-PIN rows also get card actions. Choices leave this code only through the give and action
 * states, which are handed in from outside.
 */
package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlin.collections.listOfNotNull

import uk.co.elvilio.app.R
import uk.co.elvilio.shared.Credential
import uk.co.elvilio.shared.Person

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.CardsPanel(
  live: List<Credential>, cardsOk: Boolean, person: Person, give: MutableState<Boolean>,
  tokens: Tokens, ctx: AccountCtx, action: MutableState<CardAction?>,
) {
  Row(
    Modifier.fillMaxWidth().padding(start = Scale.sp4, top = Scale.sp4, end = Scale.sp4, bottom = Scale.sp2),
    horizontalArrangement = Arrangement.spacedBy(Scale.sp2),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The count appears only when the list is non-empty, so three credentials give "Cards and PINs
    // (3)".
    CardTitle(if (live.isEmpty()) "Cards and PINs" else "Cards and PINs (${live.size})", Modifier.weight(1f))
    // remember keeps the same click lambda across recompositions instead of creating a new one
    // each time.
    if (cardsOk && person.active) Button(remember { { give.value = true } }) { Text("Give card or PIN") }
  }

  if (live.isEmpty()) {
    Small("They have no card or PIN yet.", modifier = Modifier.padding(horizontal = Scale.sp4).padding(bottom = Scale.sp4))
  }
  live.forEachIndexed { i, c ->
    val editable = cardsOk && c.source == "native"
    // Dividers go between rows only, never above the first.
    if (i > 0) HorizontalDivider(color = tokens.line)
    Row(Modifier.padding(horizontal = Scale.sp4, vertical = Scale.sp3), horizontalArrangement = Arrangement.spacedBy(Scale.sp3), verticalAlignment = Alignment.Top) {
      WebIcon(if (c.type == "PIN") R.drawable.ic_web_keypad else R.drawable.ic_web_card, Modifier.padding(top = 2.dp), tint = tokens.muted)
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Scale.sp1)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Scale.sp2), verticalArrangement = Arrangement.spacedBy(Scale.sp1)) {
          CredentialBadges(c, ctx)
        }
        // This avoids a doubled prefix: with type "PIN", the token "PIN:1234" stays as it is,
        // while the token "1234" becomes "PIN 1234".
        val token = if (c.token.startsWith("${c.type}:")) c.token else "${c.type} ${c.token}"
        // Unknown sources fall back to the raw source string when SOURCE has no entry for them.
        Small(token + (if (c.source != "native") " · from ${SOURCE[c.source] ?: c.source}" else ""))
        Small(when {
          c.validFrom == null && c.validTo == null -> "No end date"
          else -> listOfNotNull(c.validFrom?.let { "From ${ctx.fmt.day(it)}" }, c.validTo?.let { "until ${ctx.fmt.day(it)}" }).joinToString(" ")
        })
        // An empty note is dropped, which leaves only the "By" part when someone is recorded.
        c.lost?.let { lost -> Small(listOfNotNull(lost.by?.let { "By $it" }, lost.note.ifEmpty { null }).joinToString(": ")) }
        // PINs never get action buttons.
        if (cardsOk && c.type != "PIN") {
          FlowRow(Modifier.padding(top = Scale.sp1), horizontalArrangement = Arrangement.spacedBy(Scale.sp2), verticalArrangement = Arrangement.spacedBy(Scale.sp2)) {
            CardActions(c, editable, action)
          }
        }
        if (cardsOk && !editable && c.type != "PIN") {
          Small("This card comes from ${SOURCE[c.source] ?: c.source}: mark it lost there.")
        }
      }
    }
  }
}
