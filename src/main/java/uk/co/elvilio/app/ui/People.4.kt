package uk.co.elvilio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.elvilio.shared.Door
import uk.co.elvilio.shared.Person
import uk.co.elvilio.shared.Rule
import uk.co.elvilio.shared.Words

// This file shows part of the People screens: the "Where they can go" section, which lists the
// rules and doors that apply to one person.

// ---- People ----

// ----------------------------------------------------------------------------

@Composable
private fun WhereTheyCanGo(ui: Ui, ctx: AccountCtx, p: Person, hasCards: Boolean) {
    val t = LocalTokens.current
    val load = rememberLoad(ui, ctx.account.id, ctx.siteId, p.id, "rules") {
        // A rule names either a person or a group, so keep the ones that reach them: named directly,
        // or through a group they are in.
        val mine = ctx.admin.rules().filter { it.person == p.id || (it.group != null && it.group in p.groups) }
        // All the doors, so each rule card can show its doors' names rather than their numbers.
        mine to ctx.admin.doors().associateBy { it.id }
    }
    // Whole seconds, the unit validFrom and validTo are compared in below.
    val now = System.currentTimeMillis() / 1_000

    Panel(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(Scale.sp4), verticalArrangement = Arrangement.spacedBy(Scale.sp2)) {
            CardTitle("Where they can go")
            Small("The access rules that apply to them, through their groups or directly." +
                if (ctx.can("simulate:run")) " To test one door at one time, use Check access." else "")
            // Until the load finishes, the column shows only this line and nothing below runs.
            val (rules, doors) = load.value ?: return@Column Small("Loading…")
            // Says why a listed rule opens nothing for them right now, so the list reads as who can get
            // in rather than who would, were they active and within their dates and carrying a card.
            val openNot = when {
                // The first matching case wins, so suspension is reported before expired or future
                // dates, and dates before a missing card.
                !p.active -> "They are suspended, so none of these rules lets them in."
                // The end is exclusive only past it: with validTo = 1000 and now = 1000 they still
                // count as within their dates.
                p.validTo != null && p.validTo!! < now -> "Their access has ended, so none of these rules lets them in."
                p.validFrom != null && p.validFrom!! > now -> "None of these rules lets them in before their first day (${ctx.fmt.day(p.validFrom)})."
                !hasCards -> "They have no card or PIN yet, so none of these rules lets them in."
                else -> null
            }

            // With no rules, the reason from openNot is never shown, since there is nothing it
            // would apply to.
            if (rules.isEmpty()) Text("No access rule applies to them: no door will open for them.")
            else {
                if (openNot != null) Text(openNot, color = t.warn)
                rules.forEachIndexed { i, r ->
                    if (i > 0) HorizontalDivider(color = t.line)
                    // Tapping opens the rule on the web.
                    Column(Modifier.fillMaxWidth().clickable { ui.openInBrowser(ctx, "rules?rule=${r.id}") }
                            .padding(vertical = Scale.sp2), verticalArrangement = Arrangement.spacedBy(Scale.sp1)) {
                        Text(r.name, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            SpanSheet.of(r, doors).doors.forEach { SetChip(it, "mint") }
                        }
                        // trimEnd drops the trailing space left when the plan has no name.
                        Text(if (r.plan != null) "From the time plan ${r.planName ?: ""}".trimEnd()
                        else "${Words.days(r.days)} · ${Words.hours(r.timeFrom, r.timeTo)}", style = MaterialTheme.typography.bodyMedium)
                        Small(if (r.group != null) "Through the group ${r.group}" else "A rule for them only")
                    }
                }
                // A door still wired to nothing opens for no one, whatever the rules say.
                if (rules.any { r -> r.doors.any { doors[it]?.readers?.isEmpty() == true } })
                    // A door missing from the map, or whose readers are null, does not trigger
                    // this note; only an empty readers list does.
                    Small("A door not wired to a controller yet opens for no one.")
            }
        }
    }
}
