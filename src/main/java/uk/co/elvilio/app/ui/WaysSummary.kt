package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** The only way on its own, otherwise all ways joined with "; ". */
@Composable
fun ColumnScope.WaysSummary(ways: List<String>) {
    // An empty list gives null from singleOrNull and an empty summary.
    Small(ways.singleOrNull() ?: ways.joinToString("; "))
}
