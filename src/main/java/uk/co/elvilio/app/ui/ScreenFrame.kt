package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * A screen's frame: the top bar with back, [title], [actions] and the overflow menu (refresh,
 * [menu], and the web UI's page [hash] for [ctx]), the snackbar, and the content. Without
 * [twoPane] the content keeps to a readable width.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScreenFrame(
    ui: Ui,
    title: String,
    ctx: AccountCtx? = null,
    hash: String? = null,
    refresh: (() -> Unit)? = null,
    menu: @Composable ColumnScope.(close: () -> Unit) -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    twoPane: Boolean = false,
    content: @Composable (PaddingValues) -> Unit,
) {
    val t = LocalTokens.current
    val open = remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    if (ui.stack.size > 1) IconButton({ ui.back() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                actions = { ScreenFrameTopBarActions(actions, open, refresh, menu, ctx, hash, ui)(this) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = t.panel, titleContentColor = t.text,
                    navigationIconContentColor = t.text, actionIconContentColor = t.muted),
            )
        },
        snackbarHost = { SnackbarHost(ui.snackbar) },
        containerColor = t.bg,
        contentColor = t.text,
    ) { pad ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            Box(if (twoPane) Modifier.fillMaxSize() else Modifier.widthIn(max = 720.dp).fillMaxSize()) { content(pad) }
        }
    }
}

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
) : @Composable (RowScope) -> Unit {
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
                    Icons.Default.MoreVert, contentDescription = "More",
                )
            }
            DropdownMenu(
                expanded = openState.value,
                onDismissRequest = { openState.value = false },
            ) {
                // Manual refresh, offered only when the screen supports it.
                onRefresh?.let { refresh ->
                    DropdownMenuItem(
                        text = { Text("Refresh") },
                        onClick = { openState.value = false; refresh() },
                    )
                }
                // Caller items sit between refresh and the browser entry; the lambda they receive
                // closes the dropdown, so each item decides when to dismiss it.
                menu { openState.value = false }
                // Opens the current screen in the browser.
                if (ctx != null && hash != null) DropdownMenuItem(
                    text = { Text("Open in web UI") },
                    onClick = {
                        openState.value = false
                        ui.openInBrowser(ctx, hash)
                    },
                )
            }
        }
    }
}
