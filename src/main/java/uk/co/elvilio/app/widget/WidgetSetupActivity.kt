/*
 * Lets the user bind one home-screen widget, or the Quick Settings door tile, to an organisation,
 * a site and, for the door kind, a door, and stores that choice. onCreate works out whether it
 * serves a widget id or the tile. If the widget was already set up in the app, it answers the
 * launcher at once; otherwise nothing is drawn until afterLock's phone-lock check sets unlocked.
 * The Chooser composable then walks through organisation, site and door in Compose state, fetching
 * sites and doors with Admin as each earlier pick lands. It hands the final WidgetSpec to done,
 * which saves it, updates the widget or tile and finishes.
 */
package uk.co.elvilio.app.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.service.quicksettings.TileService
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import uk.co.elvilio.app.Locker
import uk.co.elvilio.app.graph
import uk.co.elvilio.app.ui.ElvilioTheme
import uk.co.elvilio.app.ui.LocalTokens
import uk.co.elvilio.app.ui.Panel
import uk.co.elvilio.app.ui.Scale
import uk.co.elvilio.shared.Account
import uk.co.elvilio.shared.Admin

/**
 * Choose what one widget shows, or one Quick Settings tile opens: the organisation, then the site,
 * then the door.
 *
 * Two ways in. Placing a widget hands us the appWidgetId; adding a Quick Settings tile hands us
 * EXTRA_TILE instead, and an answer requests the tile's listening state.
 */
class WidgetSetupActivity : LockedFirst() {

  /** The placed widget's id, or -1 when this is a tile setup. */
  private var id = AppWidgetManager.INVALID_APPWIDGET_ID
  /**
   * True when launched for the tile; it fixes the kind to door, stores the pick under TILE, and
   * makes done refresh the tile instead of painting a widget.
   */
  private var tile = false
  /**
   * Compose state set only by a successful unlock in afterLock; until then setContent draws an
   * empty theme, so no organisation list is shown and no fetch runs before the phone lock passes.
   */
  private var unlocked by mutableStateOf(false)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    tile = intent.getBooleanExtra(EXTRA_TILE, false)
    // TILE (-1) is not INVALID_APPWIDGET_ID (which is 0), so a tile setup passes the check below, and
    // its pick is stored under TILE.
    id =
        if (tile) TILE
        else
            intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
    // Leaving without an answer cancels the placement.
    setResult(Activity.RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
    // Only a widget launch without an id ends here; the launcher receives the cancelled result
    // already set.
    if (id == AppWidgetManager.INVALID_APPWIDGET_ID) {
      finish()
      return
    }
    // A widget whose kind Kinds doesn't record is treated as a site widget; a tile always picks a
    // door.
    val kind = if (tile) "door" else Kinds.of(this, id)?.kind ?: "site"
    // Already set up from inside the app: answer the launcher at once.
    if (!tile && Widgets.placedFromApp(this, id, kind)) {
      setResult(Activity.RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
      finish()
      return
    }
    setContent { ElvilioTheme { if (unlocked) Chooser(kind) } }
  }

  override fun afterLock() {
    // Skips the unlock prompt once finish has been called, as onCreate does for a missing id or a
    // widget already placed from the app.
    if (isFinishing) return
    lifecycleScope.launch {
      // A failed or refused unlock ends the activity and leaves the cancelled result in place.
      if (Locker(this@WidgetSetupActivity, graph.keys)
          .unlock("elvilio", "Use your phone's lock")) {
        unlocked = true
      } else finish()
    }
  }

  /** Save the pick, paint the widget or refresh the tile, answer the launcher, end. */
  private fun done(spec: WidgetSpec) {
    WidgetStore(this).save(id, spec)
    if (tile) {
      TileService.requestListeningState(this, ComponentName(this, DoorTile::class.java))
    } else {
      Widgets.paint(this, id)
      setResult(
          Activity.RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
    }
    // Runs for both the widget and the tile.
    Widgets.refreshSoon(this)
    finish()
  }

  @Composable
  private fun Chooser(kind: String) {
    val isDoor = kind == "door"
    // Computed once for this composition; a lone organisation is preselected on the next line, so
    // its question is never asked.
    val accounts = remember { Account.orgs(graph.store.list()) }
    var account by remember { mutableStateOf(accounts.singleOrNull()) }
    var sites by remember { mutableStateOf<List<Pair<Int, String>>?>(null) }
    var site by remember { mutableStateOf<Pair<Int, String>?>(null) }
    var doors by remember { mutableStateOf<List<Pair<Int, String>>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Runs again whenever account changes. With exactly one live site it sets site directly, which
    // starts the next effect and, for kinds other than door, finishes without the user choosing
    // anything.
    LaunchedEffect(account) {
      val a = account ?: return@LaunchedEffect
      try {
        val admin = Admin(graph.sessions.of(a), null)
        // Retired sites are not offered.
        val s = admin.sites().filter { !it.retired }.map { it.id to it.name }
        sites = s
        if (s.size == 1) site = s[0]
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        error = widgetWords(e)
      }
    }
    LaunchedEffect(site) {
      val a = account ?: return@LaunchedEffect
      val s = site ?: return@LaunchedEffect
      // Only a door needs a further pick; the other kinds are done once the site is known.
      if (!isDoor) {
        done(WidgetSpec(kind, a.id, s.first, null, s.second))
        return@LaunchedEffect
      }
      // Clears the previous site's doors while the new ones load, so the no-door message shows
      // only after a load returns nothing.
      doors = null
      try {
        // A door is offered only if the user may open it and it has both a relay and a node.
        doors = Admin(graph.sessions.of(a), s.first).doors()
            .filter { it.can?.open == true && it.relay != null && it.node != null }.map { it.id to it.name }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        error = widgetWords(e)
      }
    }

    val title =
        when {
          tile -> "Quick Settings: a door to open"
          isDoor -> "A door on the home screen"
          kind == "lockdown" -> "Lockdown on the home screen"
          else -> "A site on the home screen"
        }
    val what: String
    val rows: List<Pair<Int, String>>
    val pick: (Int) -> Unit

    // One branch picks the prompt, rows and pick action from how far the user has got.
    // Organisations are keyed by list index, sites and doors by their server id, and each pick
    // looks its row up the same way.
    if (accounts.isEmpty()) {
      what = "Pair the app with your organisation first: open elvilio."
      rows = emptyList()
      pick = {}
    } else if (account == null) {
      what = "Which organisation?"
      rows =
          accounts.mapIndexed { i, a ->
            i to listOf(a.orgName, a.username).filter(String::isNotEmpty).joinToString(" · ")
          }
      pick = { i -> account = accounts[i] }
    } else if (site == null) {
      what = "Which site?"
      rows = sites.orEmpty()
      // sites is non-null whenever these rows are non-empty, because the rows come from it.
      pick = { i -> site = sites!!.first { it.first == i } }
    } else {
      // Null doors (still loading, or the fetch failed) still asks "Which door?"; only a loaded
      // empty list gives the no-door message.
      what = doors?.takeIf(List<*>::isEmpty)?.let { "No door here that you may open." } ?: "Which door?"
      rows = doors.orEmpty()
      pick = { i ->
        done(
            WidgetSpec(
                "door",
                account!!.id,
                site!!.first,
                i,
                doors!!.first { it.first == i }.second))
      }
    }

    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(Scale.sp4),
        verticalArrangement = Arrangement.spacedBy(Scale.sp3),
        horizontalAlignment = Alignment.Start) {
          Text(
              title, color = LocalTokens.current.text, style = MaterialTheme.typography.headlineSmall)
          Text(what, color = LocalTokens.current.muted)
          if (isDoor)
              Text(
                  "It shows the door's state, refreshed every 15 minutes, when a notification or a lockdown arrives (with push), and when you open the app. Open once asks for your phone's lock first, unless your organisation allows less.",
                  color = LocalTokens.current.muted, style = MaterialTheme.typography.bodySmall)
          if (kind == "lockdown")
              Text(
                  "It shows whether the site is locked down. Tapped, the app opens at the lockdown: to start one (it asks you to confirm), or to see the one there is.",
                  color = LocalTokens.current.muted, style = MaterialTheme.typography.bodySmall)
          error?.let { Text(it, color = LocalTokens.current.bad) }
          // No panel while a list is loading, empty or failed; the error text above shows instead
          // when one is set.
          if (rows.isNotEmpty()) Panel(Modifier.fillMaxWidth()) { chooserRows(rows, pick) }
        }
  }

  companion object {
    /**
     * Boolean intent extra that marks a tile setup; onCreate reads it with false as the default.
     */
    const val EXTRA_TILE = "elvilio.tile"
  }
}
