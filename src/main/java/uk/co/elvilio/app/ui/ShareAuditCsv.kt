package uk.co.elvilio.app.ui

import androidx.compose.runtime.MutableState
import uk.co.elvilio.shared.AuditFilter

// Exports the entries matching the current filter and shares them as CSV.
internal suspend fun shareAuditCsv(
    ui: Ui, ctx: AccountCtx, filter: MutableState<AuditFilter>,
) {
    // The filter is read once here, so later edits don't change this export.
    val csv = ctx.admin.exportAudit(filter.value)
    shareCsv(ui, "audit", csv)
}
