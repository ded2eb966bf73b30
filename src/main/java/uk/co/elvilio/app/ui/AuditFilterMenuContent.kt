/*
 * Builds the contents of the action-filter dropdown as a composable lambda over a ColumnScope.
 * Each row closes the menu by setting pickWhat to false, then passes a copy of the current filter
 * to onFilterChange. The "(Anything)" row clears the action and also resets actionNot, so a later
 * pick starts as "Only this".
 */
package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import uk.co.elvilio.shared.AuditFilter

/**
 * The "What" menu: turn-round toggle, "(Anything)" row, then the action
 * values from [what] rendered with their labels.
 */
internal fun auditFilterMenuContent(
    what: List<Pair<String, String>>,
    filter: MutableState<AuditFilter>,
    onFilterChange: (AuditFilter) -> Unit,
    pickWhat: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    if (filter.value.action.isNotEmpty()) {
        // Shown only while an action is chosen. With an empty action there is nothing to include
        // or exclude.
        TurnRound(
            negated = filter.value.actionNot,
            thisLabel = "Only this",
            notLabel = "Everything but this",
            onPick = { nv ->
                pickWhat.value = false
                onFilterChange(filter.value.copy(actionNot = nv))
            },
        )
        HorizontalDivider(color = LocalTokens.current.line)
    }
    DropdownMenuItem(
        text = { DropdownItemLabel("(Anything)") },
        onClick = {
            pickWhat.value = false
            onFilterChange(filter.value.copy(action = "", actionNot = false))
        },
    )
    HorizontalDivider(color = LocalTokens.current.line)
    for ((v, label) in what) {
        // In each pair, the first value goes into the filter and the second is only the visible
        // label.
        DropdownMenuItem(
            text = { DropdownItemLabel(label) },
            onClick = {
                pickWhat.value = false
                // Picking a value keeps the current turn-round setting
                onFilterChange(filter.value.copy(action = v))
            },
        )
    }
}
