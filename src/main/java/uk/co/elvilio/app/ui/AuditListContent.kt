package uk.co.elvilio.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import uk.co.elvilio.shared.AuditEntry
import uk.co.elvilio.shared.AuditFilter

// The entry list: one hold row per entry, tapping picks the entry and the
// hold menu offers filter shortcuts (only by this / only this / jump here).
@Composable
internal fun AuditListContent(
    ui: Ui, paged: Paged<AuditEntry>, listState: LazyListState, two: Boolean,
    filterDelegate: MutableState<AuditFilter>,
    chosenDelegate: MutableState<AuditEntry?>,
    ctx: AccountCtx, set: (AuditFilter) -> Unit,
) {
    val filter = filterDelegate
    val chosen = chosenDelegate
    val paging = filter.value.until == null
    // Each shortcut is hidden once its field is already set. Picking an account clears `pinned`
    // and picking an action clears `exact`. "Jump to this time" sets `until` to the entry's time
    // plus 60, so 1000 becomes 1060, and that also turns paging off.
    PagedList(
        ui = ui,
        paged = paged,
        listState = listState,
        paging = paging,
        empty = "Nothing matches these filters.",
        label = "entries",
        pollMs = 10_000L,
        // True for the chosen entry's row, and only when `two` is set.
        selected = { it -> two && chosen.value?.id == it.id },
        row = { e ->
                HoldRow(
                    onTap = { chosen.value = e },
                    label = { entryLine(e, ctx.fmt) },
                    // Tap picks the entry; the hold menu offers the filter
                    // shortcuts. "Only by X" hides when the entry has no
                    // account or an account is already filtered.
                    items = listOfNotNull(
                        e.account.takeIf {
                            // An empty account on the entry counts as no account, and an empty
                            // account in the filter counts as not filtered.
                            it.isNotEmpty() && filter.value.account.isEmpty()
                        }?.let { a ->
                            RowAction("Only by $a") {
                                set(filter.value.copy(account = a, pinned = false))
                            }
                        },
                        e.action.takeIf { filter.value.action.isEmpty() }?.let { a ->
                            RowAction(
                                "Only \u201c${e.what.orEmpty().ifEmpty { a }}\u201d",
                            ) {
                                set(filter.value.copy(action = a, exact = false))
                            }
                        },
                        e.at?.takeIf { filter.value.until == null }?.let { a ->
                            RowAction("Jump to this time") {
                                set(filter.value.copy(until = a + 60))
                            }
                        },
                    ),
                    detail = { auditRowDetail(e, ctx) },
                )
            },
    )

}
