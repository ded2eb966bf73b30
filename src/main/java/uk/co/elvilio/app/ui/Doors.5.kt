package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.elvilio.app.widget.WidgetSpec
import uk.co.elvilio.app.widget.Widgets

@Composable
fun ControllersScreen(ui: Ui, ctx: AccountCtx) {
    // This reloads every 15 seconds and starts over when the account or site changes.
    val devices = rememberLoad(ui, ctx.account.id, ctx.siteId, interval = 15_000L) {
        // Decommissioned controllers are left out, and the rest are ordered by name.
        val cores = ctx.admin.controllers().filter { !it.decommissioned }.sortedBy { it.name }
        // A failing status call shouldn't sink the list; the alerts then fall back to none.
        ControllersData(cores, runCatching { ctx.admin.status().alerts }.getOrDefault(emptyList()))
    }
    var query by remember { mutableStateOf("") }
    ScreenFrame(ui, "Controllers", ctx, "controllers", onRefresh = devices.refresh) { pad ->
        devices.Loaded(Modifier.padding(pad)) { data ->
            BoxWithConstraints {
                // With a width of 600 dp or more, "auto" picks the grid; "grid" forces it at any
                // width.
                val grid = (maxWidth >= 600.dp && ui.layout == "auto") || ui.layout == "grid"
                run {
                    // The needle is trimmed, so a blank query matches every controller.
                    val needle = query.trim().lowercase()
                    // One alert filter for both views.
                    val byAlerts = data.cores.filter {
                        ctx.alertState(ui, it, admin = data.alerts).kind != "ok"
                    }
                    val list = data.cores.filter {
                        needle.isEmpty() ||
                            it.name.lowercase().contains(needle) ||
                            it.metaList().any { meta -> meta.lowercase().contains(needle) }
                    }
                    Column(
                        Modifier.fillMaxSize().padding(horizontal = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = if (grid)
                            Alignment.CenterHorizontally else Alignment.Start,
                    ) {
                        // The header of filter field and alerts exists only in grid mode; in list
                        // mode it is null and Grouped gets no header.
                        val row = (@Composable {
                            OutlinedTextField(
                                query, { query = it },
                                modifier =
                                    (
                                            if (grid) Modifier.widthIn(max = CONTENT_WIDTH)
                                            else Modifier
                                                ).fillMaxWidth().padding(top = 8.dp),
                                label = { Text("Filter controllers") },
                                singleLine = true,
                            )
                            ByAlerts(
                                ui,
                                byAlerts,
                                Modifier
                                    .widthIn(max = CONTENT_WIDTH)
                                    .fillMaxWidth()
                                    .padding(
                                        horizontal = if (grid) 4.dp else 0.dp,
                                        vertical = 4.dp,
                                    ),
                            )
                        }).takeIf { grid }
                        // In grid mode an empty result skips Grouped, so the header is drawn here
                        // directly and the no-match text is shown outside the grid.
                        if (grid && list.isEmpty()) {
                            row?.invoke()
                            if (query.isNotEmpty()) StatusText(0, "controllers", "match")
                        } else Grouped(
                            grid,
                            row,
                            modifier = if (grid) Modifier.widthIn(max = CONTENT_WIDTH) else Modifier,
                            adaptiveMin = 340.dp,
                        ) {
                            // Keying by id keeps each card's state across reloads and reordering.
                            items(list, key = { it.id }) {
                                ControllerCard(
                                    ui,
                                    ctx,
                                    it,
                                    adminAlerts = data.alerts,
                                )
                            }
                            // This is reached only in list mode, since an empty grid is handled
                            // above; with an empty query an empty list shows nothing.
                            if (query.isNotEmpty() && list.isEmpty()) item { StatusText(0, "controllers", "match") }
                        }
                    }
                }
            }
        }
    }
}

/** Lockdown widgets are pinned straight away at the small size; any other kind is first offered to the user. */
fun putOnHomeScreen(ui: Ui, spec: WidgetSpec) {
    if (spec.kind == "lockdown") {
        pinWidget(ui, spec, small = true)
        return
    }
    ui.widgetAsk = spec
}

/** Asks the launcher to pin the widget; if it can't, tells the user how to add it by hand. */
fun pinWidget(ui: Ui, spec: WidgetSpec, small: Boolean) {
    // A false result means the launcher couldn't be asked to pin the widget.
    if (!Widgets.pin(ui.activity, spec, small)) ui.say(
        "This home screen can't be asked: long-press it, choose Widgets, then elvilio"
    )
}
