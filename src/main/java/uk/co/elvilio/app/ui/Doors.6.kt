package uk.co.elvilio.app.ui

import android.app.StatusBarManager
import android.content.ComponentName
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.TileService
import uk.co.elvilio.app.R
import uk.co.elvilio.app.widget.DoorTile
import uk.co.elvilio.app.widget.WidgetSpec
import uk.co.elvilio.app.widget.WidgetStore
import uk.co.elvilio.shared.Door

/** Set a door as the Quick Settings tile target, and (API 33+) offer to add the tile
 *  straight to Quick Settings; older versions are told how to add it by hand. */
fun putOnQuickSettings(ui: Ui, ctx: AccountCtx, d: Door) {
    val activity = ui.activity
    WidgetStore(activity).save(
        -1,
        WidgetSpec("door", ctx.account.id, ctx.siteId, d.id, d.name),
    )
    val cn = ComponentName(activity, DoorTile::class.java)
    // Runs after the save so that, when the system binds the tile to refresh it, the tile picks up
    // the newly chosen door.
    TileService.requestListeningState(activity, cn)
    // requestAddTileService only exists from API 33.
    if (Build.VERSION.SDK_INT >= 33) {
        val sbm = activity.getSystemService(StatusBarManager::class.java)!!
        val icon = Icon.createWithResource(activity, R.drawable.ic_web_door)
        // A result of 0 is the "not added" code; any other code, including "already added", is
        // reported as on Quick Settings.
        sbm.requestAddTileService(cn, d.name, icon, activity.mainExecutor) { result ->
            ui.say(
                if (result == null || result.toInt() != 0) "${d.name} is on Quick Settings: Open once, after your phone's lock"
                else "Not added",
            )
        }
    } else ui.say("${d.name} is the door for the elvilio tile: add “Open a door” from Quick Settings' edit (the pencil)")
}
