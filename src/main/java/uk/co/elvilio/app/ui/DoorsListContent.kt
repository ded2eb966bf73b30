package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import uk.co.elvilio.app.widget.WidgetSpec
import uk.co.elvilio.shared.Door
import uk.co.elvilio.shared.Words

@Composable
internal fun DoorsListContent(
    listState: LazyListState,
    doors: List<Door>,
    data: DoorsData,
    two: Boolean,
    ctx: AccountCtx,
    ui: Ui,
    query: MutableState<String>,
    operate: MutableState<Door?>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(vertical = Scale.sp4),
    ) {
        item { DoorsHeader(doors, data, query) }
        if (doors.isEmpty()) {
            item { EmptyDoors() }
        }
        // A row is marked selected only when two is true and its id matches the door in operate.
        cardItems(
            doors,
            key = { it.id },
            selected = { two && it.id == operate.value?.id },
        ) { d ->
            val can = d.can
            // A door counts as operable only when it has both a relay and a node and the account
            // may operate or open it; either permission is enough.
            val operable = d.relay != null && d.node != null && (can?.operate == true || can?.open == true)
            val controller = controllerNote(d, ctx.fmt)
            HoldRow(onClick = { operate.value = d },
                copyText = { copyLine(d.name, Words.doorMode(d), Words.doorWhy(d),
                    d.nodeName?.let { "controller $it" }) },
                menu = listOfNotNull(
                    if (operable) RowAction("Operate…") { operate.value = d } else null,
                    if (ctx.can("events:read")) RowAction("Events for this door") {
                        ui.go(Screen.Events(ctx.account.id, d.id, d.name))
                    } else null,
                    if (can?.open == true && d.relay != null && d.node != null)
                        RowAction("Put on the home screen") {
                            // Unlike Operate, this entry needs the open permission itself, and the
                            // door must still have a relay and a node.
                            putOnHomeScreen(ui, WidgetSpec("door", ctx.account.id, ctx.siteId, d.id, d.name))
                        }
                    else null,
                ),
            ) { hold ->
                Line(
                    title = d.name,
                    modifier = hold,
                    title2 = { DoorRowTitle(d) },
                ) {
                    if (d.source == "v2") Tag("v2")
                    // The contact mode, in words
                    Words.doorModeInfo(d)?.let { Small(it) }
                    // What the door is doing and, if timed, until when, as one line
                    val why = listOfNotNull(
                        Words.doorWhy(d),
                        d.state?.until?.let { "until ${ctx.fmt.short(it)}" },
                    ).joinToString(", ").replaceFirstChar { it.uppercase() }
                    // With neither part present the joined text is empty, so no line is drawn.
                    if (why.isNotEmpty()) Small(why)
                    when {
                        // This check comes first, so a door with no controller name never shows a
                        // controller note.
                        d.nodeName == null -> Small("Not wired yet", Tone.WARN)
                        // The controller's own account of this door (see
                        // controllerNote), only while the door has a relay
                        controller != null && d.relay != null ->
                            Small("Controller ${d.nodeName} ${controller.second}: not confirmed",
                                controller.first)
                        else -> Small("Controller ${d.nodeName}")
                    }
                    // Alerts for this door are found under three keys, each built from its id.
                    AttentionLines(ui, ctx,
                        about(data.alerts, "doorin:${d.id}", "lockmon:${d.id}", "override:${d.id}"))
                    // Shown only for doors that have a relay and a node but lack the permission,
                    // so it never repeats the "Not wired yet" reason.
                    if (!operable && d.relay != null && d.node != null) Small("You can't operate this door")
                }
            }
        }
    }
}
