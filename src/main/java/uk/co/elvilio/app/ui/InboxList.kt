/*
 * Renders inbox items as a lazy column of card rows, or an explanatory note when the list is
 * empty. Each item's optional open target is mapped by kind to a screen. A mapped item gets a tap
 * action that first switches to the item's site when it resolves, then navigates, and its row
 * shows a chevron. The hold action passed to HoldRow builds a copy line from the formatted time,
 * subject and body. The class is itself a composable function value, so callers invoke it with the
 * list while accountId, ui and ctx stay fixed per instance.
 */
package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import uk.co.elvilio.shared.InboxItem

internal class InboxList(
    val accountId: String,
    val ui: Ui,
    val ctx: AccountCtx,
) : @Composable (List<InboxItem>) -> Unit {
    @Composable
    override fun invoke(list: List<InboxItem>) {
        if (list.isEmpty()) {
            EmptyNote(
                "Nothing in the last 7 days. Notifications reach this phone when a notification " +
                    "in the web UI names you with An operator's phones (the Keyhold app).",
            )
        } else {
            LazyColumn(
                contentPadding = PaddingValues(vertical = Scale.sp4),
                modifier = Modifier.fillMaxSize(),
            ) {
                // An item with no open target, or a kind outside the four handled, maps to null,
                // so its row gets no tap action and no chevron; a door id that is not numeric
                // becomes null.
                cardItems(list, key = { it.id }) { n ->
                    val target = n.open?.let { open ->
                        when (open.kind) {
                            "notice" -> Screen.Attention(accountId, open.key)
                            "event" -> Screen.Events(accountId)
                            "door" -> Screen.Doors(accountId, open.id?.toIntOrNull())
                            "lockdown" -> Screen.Lockdown(accountId)
                            else -> null
                        }
                    }
                    // Switch to the item's site, if known, before opening its screen.
                    val go = target?.let { screen ->
                        remember(ui, ctx, n, screen) {
                            {
                                // If siteOf returns null, the site switch is skipped and the
                                // screen is still opened.
                                val site = ui.siteOf(ctx, n.site?.toString())
                                if (site != null) ui.chooseSite(ctx, site)
                                // Navigation runs after chooseSite, so the screen opens with the
                                // item's site already chosen.
                                ui.go(screen)
                            }
                        }
                    }
                    // The remembered lambdas are rebuilt only when their keys change, such as a
                    // different item.
                    HoldRow(
                        go,
                        remember(ctx, n) { { copyLine(ctx.fmt.time(n.at), n.subject, n.body) } },
                    ) { hold ->
                        Line(
                            n.subject.ifEmpty { "Notification" },
                            hold,
                            detail = if (target != null) {
                                { Icon(Icons.Outlined.ChevronRight, null) }
                            } else {
                                null
                            },
                        ) {
                            // An empty body is left out rather than drawn as blank text, while the
                            // short time is always shown.
                            if (n.body.isNotEmpty()) Text(n.body, style = MaterialTheme.typography.bodyMedium)
                            Small(ctx.fmt.short(n.at))
                        }
                    }
                }
            }
        }
    }
}
