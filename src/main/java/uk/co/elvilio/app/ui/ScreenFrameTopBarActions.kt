package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The top bar's own actions followed by the overflow button and its
 *  dropdown menu (see [ScreenFrame]). */
internal class ScreenFrameTopBarActions(
    private val actions: @Composable RowScope.() -> Unit,
    private val openState: MutableState<Boolean>,
    private val onRefresh: (() -> Unit)?,
    private val menu: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit,
    private val ctx: AccountCtx?,
    private val hash: String?,
    private val ui: Ui,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Implementing the composable function type lets this object be passed where the top bar
        // expects its actions; with(scope) supplies the RowScope receiver for actions().
        with(scope) {
            actions()
            // The caller owns openState; every item below sets it back to false before running its
            // action.
            IconButton(onClick = { openState.value = true }) {
                Icon(
                    Icons.Default.MoreVert, contentDescription = Dict.current.screen.moreActions,
                )
            }
            DropdownMenu(
                expanded = openState.value,
                onDismissRequest = { openState.value = false },
            ) {
                // Manual refresh, offered only when the screen supports it.
                onRefresh?.let { refresh ->
                    DropdownMenuItem(
                        text = { Text(Dict.current.screen.refresh) },
                        onClick = { openState.value = false; refresh() },
                    )
                }
                // Caller items sit between refresh and the browser entry; the lambda they receive
                // closes the dropdown, so each item decides when to dismiss it.
                menu { openState.value = false }
                // Opens the current screen in the browser.
                if (ctx != null && hash != null) DropdownMenuItem(
                    text = { Text(Dict.current.screen.reviewInInvestigate) },
                    onClick = {
                        openState.value = false
                        ui.openInBrowser(ctx, hash)
                    },
                )
            }
        }
    }
}
