package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.elvilio.shared.Alert
import uk.co.elvilio.shared.Door

@Composable
fun DoorsScreen(ui: Ui, ctx: AccountCtx, focus: Int?) {
    // Reloads every 10 seconds and starts over when the account or site changes.
    val bundle = rememberLoad(ui, ctx.account.id, ctx.siteId, period = 10_000L) {
        DoorsData(
            doors = ctx.admin.doors(),
            alerts = if (ctx.can("nodes:read")) runCatching { ctx.admin.status().alerts } .getOrDefault(emptyList()) else emptyList(),
        )
    }
    var operate by remember { mutableStateOf<Door?>(null) }
    var filter by remember { mutableStateOf("") }
    val list = rememberLazyListState()
    val twoPane = LocalLayout.current.twoPane

    ScreenFrame(
        ui, "Doors", ctx, route = "doors",
        onRefresh = bundle.refresh,
        twoPane = twoPane,
    ) { pad ->
        Loaded(bundle, Modifier.padding(pad)) { data ->
            // Scroll to and open the door given as focus once it is in the list
            LaunchedEffect(bundle.value?.doors, focus) {
                val doors = bundle.value?.doors ?: return@LaunchedEffect
                val i = doors.indexOfFirst { it.id == focus }
                if (focus != null && i >= 0) { list.animateScrollToItem(i); operate = doors[i] }
            }
            val q = filter.trim()
            val doors = data.doors
                .filter { q.isBlank() || it.name.contains(q, true) || (it.address ?: "").contains(q, true) }
                .sortedWith(compareBy({ if (it.state.kind in DegradedStates) 0 else 1 }, { it.name.lowercase() }))
            LazyColumn(Modifier.fillMaxSize(), state = list, contentPadding = PaddingValues(bottom = 12.dp)) {
                items(doors, key = { it.id }) { d ->
                    DoorRow(
                        d, selected = twoPane && operate?.id == d.id,
                        onClick = {
                            if (d.isLocal != true) ui.snackbar("${d.name} is offline")
                            else if (twoPane) operate = d
                            else ui.nav.goTo(Route.Door(d.id))
                        },
                        onOperate = {
                            if (d.isLocal != true) ui.snackbar("${d.name} is offline")
                            else if (twoPane) operate = d
                            else ui.nav.goTo(Route.Door(d.id))
                        },
                    )
                }
                // Counts every alert plus each offline or forced-open door from the unfiltered
                // list, so typing a filter does not change the total.
                val problems = data.alerts.size + data.doors.count { it.isLocal != true || it.state.kind == "door_forced_open" }
                if (!twoPane && problems > 0 && filter.isBlank()) {
                    item { DoorProblemFooter(list, problems, ui) }
                }
            }
        }
    }
    // Only the single-pane layout opens Operate as an overlay here; finishing it clears the
    // selection and reloads the list.
    operate?.takeIf { !twoPane }?.let { d ->
        Operate(ui, ctx, d, pane = false,
            onDone = { operate = null; bundle.refresh() },
            onDismiss = { operate = null })
    }
}

private data class DoorsData(val doors: List<Door>, val alerts: List<Alert>)
