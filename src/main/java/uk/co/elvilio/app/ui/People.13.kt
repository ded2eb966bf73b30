package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.elvilio.app.R
import uk.co.elvilio.shared.CheckAnswer
import uk.co.elvilio.shared.Words

// Draws the result panel for one access check: who asked, whether it was
// granted, and the rules, notes, lockdown and door state that explain the outcome.
@Composable
private fun CheckResult(ui: Ui, ctx: AccountCtx, r: CheckAnswer, who: String, now: Boolean) {
    // An empty display name falls back to the id, then to the text that was looked up.
    val name = r.person?.display?.takeIf { it.isNotEmpty() } ?: r.person?.id ?: who
    // Any direction other than "out" reads as going in.
    val way = if (r.direction == "out") "go out at" else "go in at"
    // Prefer the first granting credential so its notes explain a "Yes". With no grant, the first
    // result stands in. This is null only when there are no results.
    val main = r.results.firstOrNull { it.outcome == "GRANT" } ?: r.results.firstOrNull()
    // Keep rules that apply both ways or match the direction being checked.
    val rules = r.rules.filter { it.direction == "both" || ((it.direction == "entry") == (r.direction == "in")) }
    Panel(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(Scale.sp4), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            WebIcon(if (r.granted) R.drawable.ic_web_check else R.drawable.ic_web_cross, tint = toneColor(if (r.granted) Tone.OK else Tone.BAD), size = 24.dp)
            Text(
                "${if (r.granted) "Yes" else "No"}: $name ${if (r.granted) "can" else "can't"} $way ${r.door} ${if (now) "now" else "on ${ctx.fmt.short(r.at)}"}.",
                style = MaterialTheme.typography.titleMedium,
                color = toneColor(if (r.granted) Tone.OK else Tone.BAD),
            )
            when {
                r.results.isEmpty() -> Text("$name has no card or PIN.")
                !r.granted -> {
                    val code = main?.outcome.orEmpty()
                    // Schedule denials list the matching rules, since the rules say when access is
                    // allowed. With no matching rules, or for any other code, the fixed
                    // explanation is shown, or else the outcome's wording.
                    if (code == "DENY_SCHEDULE" && rules.isNotEmpty()) rules.forEach { Text(Words.rule(it)) }
                    else Text(Words.OUTCOME_WHY[code] ?: Words.outcome(code))
                    // Only an explicit false counts as suspended. A missing person or an unknown
                    // state shows nothing.
                    if (r.person?.active == false) Text("$name is suspended.", color = toneColor(Tone.WARN))
                }
                else -> rules.forEach { Text(Words.rule(it)) }
            }
            main?.notes?.forEach { Small(it.replaceFirstChar { c -> c.uppercase() } + ".") }
            r.notes.forEach { Small("$it.") }
            r.next?.let { Text("Next time they can: ${ctx.fmt.short(it)}") }
            // An active lockdown overrides the door mode. The unlocked or locked-down door text
            // shows only when there is no lockdown.
            r.lockdown?.let { ld -> Text("${if (ld.drill) "A lockdown drill" else "A lockdown"} (${ld.scope}) holds this door: every card is refused${if (r.person?.responder == true) ", except responders' like theirs." else " except responders'."}", color = toneColor(Tone.WARN)) }
                ?: run {
                    if (r.doorMode?.mode == "unlocked") Text(
                        if (r.doorMode?.firstCard == true) "At that time the door is held unlocked once someone with a valid card has used it: from then, anyone can go through."
                        else "At that time the door is held unlocked: anyone can go through."
                    )
                    else if (r.doorMode?.mode == "lockdown") Text("The door is locked down at this time: every card is refused.", color = toneColor(Tone.WARN))
                }
            if (r.behind) Text("Its controller (${r.controller ?: "?"}) doesn't have the latest rules yet.", color = toneColor(Tone.WARN))
            // The per-credential breakdown appears only when there are two or more credentials and
            // their answers differ.
            if (r.results.size > 1) {
                if (r.same) Small("All ${r.results.size} of their cards and PINs answer the same.")
                else r.results.forEach { Small("${it.credential}: ${Words.outcome(it.outcome)}") }
            }
            r.last?.let { Small("Last here: ${ctx.fmt.short(it.time)}${it.reader?.let { rd -> " ($rd)" }.orEmpty()}, ${Words.outcome(it.result)}") }
        }
    }
}
