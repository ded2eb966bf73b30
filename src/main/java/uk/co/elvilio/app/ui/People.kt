package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException
import uk.co.elvilio.shared.PersonHit

private const val FOUND_INTRO =
    "It works again at once, as before: its dates, rules and description are unchanged. Give it back to them."

private const val LOST_INTRO =
    "It's refused at every door at once, but stays theirs, with its dates and description, until it's " +
        "found (Mark found…: it works again) or removed for good (Revoke, on their page in the web UI). " +
        "Each step is in the audit log, and if anyone presents it meanwhile, Needs attention says so."

private const val RETURNED_INTRO =
    "For a card that was handed in, not reported lost, and that you give back to them. Nothing about " +
        "the card changes; giving it back is noted in the audit log."

private const val SYNC_NOTE = "Changes reach the controllers within about 30 seconds."

internal val SOURCE: Map<String, String> =
    mapOf("ldap" to "the LDAP directory", "scim" to "SCIM", "v2" to "the on-site gateway")

/**
 * Find a person by name or ID, show what matches, and pick one. The search reruns when the
 * query or the site changes.
 */
@Composable
fun PersonSearch(
    ui: Ui,
    ctx: AccountCtx,
    label: String = "Name or ID",
    modifier: Modifier = Modifier,
    chosen: String? = null,
    onPick: (PersonHit) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf(listOf<PersonHit>()) }
    var searchError by remember { mutableStateOf<String?>(null) }
    // Changing the query or the site restarts this effect and cancels the pending delay, so only a
    // pause of 250 ms after the last keystroke sends a search. A blank query is still sent, as an
    // empty string.
    LaunchedEffect(query, ctx.siteId) {
        // Wait for typing to settle before searching.
        delay(250)
        try {
            hits = ctx.admin.searchPeople(query.trim())
            searchError = null
        } catch (c: CancellationException) {
            // Rethrown so that a newer query or site change cancels this search quietly instead of
            // showing the cancellation as an error. It must come before the Exception catch, which
            // would otherwise swallow it.
            throw c
        } catch (e: Exception) {
            // Earlier hits stay listed under the error until a later search succeeds.
            searchError = ui.words(e)
        }
    }
    Column(modifier.padding(vertical = Scale.sp4)) {
        ListSearch(query, { query = it }, label, Modifier.padding(bottom = Scale.sp3))
        searchError?.let {
            Text(it, Modifier.padding(horizontal = Scale.sp4), color = LocalTokens.current.bad)
        }
        // A blank query with no hits shows nothing rather than "No one matches."
        if (hits.isEmpty() && searchError == null && query.isNotBlank()) {
            EmptyNote("No one matches.")
        }
        hits.forEachIndexed { i, p ->
            val rounded = cardRow(
                Modifier.padding(horizontal = Scale.sp4),
                i == 0,
                i == hits.lastIndex,
                p.id == chosen,
            )
            Box(rounded) {
                HoldRow(
                    onClick = { onPick(p) },
                    copyText = { copyLine(p.display, p.id, if (p.active) null else "suspended") },
                    actions = listOfNotNull(
                        if (ctx.can("events:read")) {
                            RowAction("Their events") { ui.openPersonEvents(ctx, p) }
                        } else {
                            null
                        },
                    ),
                ) {
                    Line(
                        text = p.display?.takeIf { d -> d.isNotEmpty() } ?: p.id,
                        hold = it,
                        first = { personLineSecond(p) },
                        detail = { personLineThird(p) },
                    )
                }
            }
        }
    }
}
