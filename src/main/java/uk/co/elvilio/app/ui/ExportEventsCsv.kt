package uk.co.elvilio.app.ui

import androidx.compose.runtime.MutableState
import uk.co.elvilio.shared.EventFilter

/** Exports the events matching the current filter as CSV and shares the result. */
internal class ExportEventsCsv(
    private val ui: Ui,
    private val ctx: AccountCtx,
    private val filter: MutableState<EventFilter>,
) {
    suspend operator fun invoke() {
        // The filter is read once, so later filter changes don't alter this export.
        val csv = ctx.admin.exportEvents(filter.value)
        shareCsv(ui, "events", csv)
    }
}
