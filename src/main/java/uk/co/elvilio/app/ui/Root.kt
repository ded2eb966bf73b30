package uk.co.elvilio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.elvilio.app.BuildConfig
import uk.co.elvilio.app.Push
import uk.co.elvilio.app.R
import uk.co.elvilio.shared.Admin
import uk.co.elvilio.shared.ApiException
import uk.co.elvilio.shared.Pairing
import uk.co.elvilio.shared.PhoneRemovedException

@Composable
fun ElvilioMark(size: Dp = 36.dp) {
    Box(Modifier.size(size).clip(RoundedCornerShape(Scale.rMd)).background(Color(0xFF084A3B)), contentAlignment = Alignment.TopStart) {
        // requiredSize overrides the box's size and the clip trims the overflow. With 36dp, the
        // image is 54dp and 9dp is cut from each side.
        Image(painterResource(R.drawable.ic_launcher_foreground), null, modifier = Modifier.requiredSize(size * 1.5f).align(Alignment.Center))
    }
}

@Composable
fun LockedScreen(onUnlock: () -> Unit) {
    val t = LocalTokens.current
    Surface(color = t.bg, contentColor = t.text, modifier = Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize().padding(Scale.sp5), contentAlignment = Alignment.Center) {
            Panel(modifier = Modifier.widthIn(max = 360.dp).fillMaxWidth()) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(Scale.sp3)) {
                    ElvilioMark(); Text("elvilio", color = t.text, style = Type.heading)
                    Text("Confirm it's you to continue.", color = t.muted, style = Type.body)
                    Primary("Unlock", onClick = onUnlock, fullWidth = true)
                }
            }
        }
    }
}

/// The account's approvals filling the screen, with an "Unlock" button along the bottom edge.
@Composable
fun ApprovalGate(ui: Ui, account: String, onUnlock: () -> Unit) {
    val t = LocalTokens.current
    Surface(color = t.bg, contentColor = t.text, modifier = Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The weight lets the approvals take the remaining height, which keeps the Unlock
            // button pinned to the bottom.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                WithAccount(ui, account) { ApprovalsScreen(ui, it) }
            }
            TextButton(onClick = onUnlock, modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(Scale.sp2)) { Icon(Icons.Outlined.Lock, null); Text("Unlock") }
        }
    }
}

@Composable
fun AppRoot(ui: Ui) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Runs each time the app comes to the foreground.
    LaunchedEffect(Unit) { lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        // repeatOnLifecycle cancels this block below STARTED and runs it again on each return to
        // the foreground.
        Push.sync(context.applicationContext, false)
    } }
    // A pending pairing link opens the pair screen.
    LaunchedEffect(ui.pendingPair) {
        val link = ui.pendingPair ?: return@LaunchedEffect
        // The effect is keyed on pendingPair, so clearing it restarts the effect, which then
        // returns at the null check. Each link is handled once.
        ui.pendingPair = null
        ui.home(Screen.Pair(link))
    }
    // A tapped notification lands where it points — unless the account is gone.
    LaunchedEffect(ui.pendingOpen) {
        val p = ui.pendingOpen ?: return@LaunchedEffect
        ui.pendingOpen = null
        // The link is cleared before this check, so a tap for a removed account is dropped for
        // good rather than retried.
        if (ui.graph.store.get(p.account) == null) return@LaunchedEffect
        // Point the account's site first, so the deep link lands scoped on the page it belongs to —
        // or remember it for once the context loads, if it hasn't yet.
        val ctx = ui.contexts[p.account]
        // siteOf may return null, and then the current site is kept. A link with no site on an
        // unloaded account leaves wantSite untouched.
        if (ctx != null) ui.siteOf(ctx, p.site)?.let { ui.chooseSite(ctx, it) }
        else if (p.site != null) ui.wantSite[p.account] = p.site
        // The link's kind picks the screen it opens; "home" opens none beyond Home.
        val screen = when (p.kind) {
            "approvals" -> Screen.Approvals(p.account)
            "notice" -> Screen.Attention(p.account, p.id.takeIf { it.isNotEmpty() })
            "door" -> Screen.Doors(p.account, door = p.id.toIntOrNull())
            "event" -> Screen.Events(p.account)
            "whose" -> Screen.Whose(p.account)
            "check" -> Screen.Check(p.account)
            "lockdown" -> Screen.Lockdown(p.account)
            "lockdown-start" -> Screen.Lockdown(p.account, start = true)
            "home" -> null
            else -> Screen.Inbox(p.account)
        }
        val acct = ui.graph.store.get(p.account)
        // An elvilio account always opens on Approvals, whatever kind the link carries.
        if (acct?.elvilioAccount == true) ui.home(Screen.Approvals(p.account))
        else if (screen == null) ui.home(Screen.Home(p.account))
        else ui.home(Screen.Home(p.account), screen)
    }

    // A widget waiting for its size choice.
    ui.widgetAsk?.let { ask ->
        WidgetSizeDialog(ui, ask, onDismiss = { ui.widgetAsk = null })
    }
    ui.notice?.let { note ->
        AlertDialog(
            onDismissRequest = { ui.notice = null },
            confirmButton = { uk.co.elvilio.app.ui.TextButton(onClick = { ui.notice = null }) { Text("OK") } },
            text = { Text(note) },
        )
    }
    // The stack must never be empty; last() throws on an empty list, and the top entry decides
    // both the theme and the screen.
    val current = ui.stack.last()
    val top = current.account
    val ctx = top?.let { ui.contexts[it] }
    // The section rail shows only when the layout has room for it.
    val railAcct = if (ctx != null && LocalLayout.current.rail) ctx else null
    ElvilioTheme(ctx?.brand) {
        val t = LocalTokens.current
        Row(Modifier.fillMaxSize().background(t.bg)) {
            railAcct?.let { SectionRail(ui, it) }
            Box(Modifier.weight(1f).fillMaxHeight()) {
                when (val s = current) {
                    Screen.Accounts -> AccountsScreen(ui)
                    is Screen.Pair -> PairScreen(ui, s.link)
                    Screen.Codes -> CodesScreen(ui)
                    Screen.About -> AboutScreen(ui)
                    is Screen.Home -> WithAccount(ui, s.account) { HomeScreen(ui, it) }
                    is Screen.Attention -> WithAccount(ui, s.account) { AttentionScreen(ui, it, s.key) }
                    is Screen.Approvals -> WithAccount(ui, s.account) { ApprovalsScreen(ui, it) }
                    is Screen.Inbox -> WithAccount(ui, s.account) { InboxScreen(ui, it) }
                    is Screen.Doors -> WithAccount(ui, s.account) { DoorsScreen(ui, it, s.door) }
                    is Screen.Lockdown -> WithAccount(ui, s.account) { LockdownScreen(ui, it, s.start) }
                    is Screen.People -> WithAccount(ui, s.account) { PeopleScreen(ui, it) }
                    is Screen.PersonPage -> WithAccount(ui, s.account) { PersonScreen(ui, it, s.person) }
                    is Screen.Whose -> WithAccount(ui, s.account) { WhoseScreen(ui, it) }
                    is Screen.Check -> WithAccount(ui, s.account) { CheckScreen(ui, it, s) }
                    is Screen.Events -> WithAccount(ui, s.account) { EventsScreen(ui, it, s) }
                    is Screen.Controllers -> WithAccount(ui, s.account) { ControllersScreen(ui, it) }
                    is Screen.Audit -> WithAccount(ui, s.account) { AuditScreen(ui, it) }
                }
            }
        }
    }
}

/// The account's section rail: one destination per section the operator can read, with the current
/// section selected.
@Composable
private fun SectionRail(ui: Ui, ctx: AccountCtx) {
    val a = ctx.account.id
    val t = LocalTokens.current
    // A pushed sub-screen of this account marks its section; the overview is active only when there is none.
    val section = ui.stack.firstOrNull { it.account == a && it !is Screen.Home }
    Row(Modifier.fillMaxHeight()) {
        NavigationRail(containerColor = t.panel, contentColor = t.muted) {
            Spacer(Modifier.height(Scale.sp2))
            // A Material rail item in the theme's colours; tapping it opens the section under Home.
            @Composable
            fun railItem(label: String, icon: Int, selected: Boolean, target: Screen?) {
                val colours = NavigationRailItemDefaults.colors(
                    selectedIconColor = t.accent, selectedTextColor = t.text,
                    indicatorColor = t.tint.compositeOver(t.panel), unselectedIconColor = t.muted,
                    unselectedTextColor = t.muted)
                // The lambda is keyed on target and account so the rail item gets the same
                // callback on every recomposition.
                val navigate: () -> Unit = remember(target, ui, a) {
                    if (target == null) {
                        { ui.home(Screen.Home(a)) }
                    } else {
                        { ui.home(Screen.Home(a), target) }
                    }
                }
                NavigationRailItem(selected, navigate, { WebIcon(icon, size = 22.dp) }, label = {
                    Text(label, textAlign = TextAlign.Center, maxLines = 2, style = MaterialTheme.typography.labelMedium)
                }, colors = colours)
            }
            railItem("Overview", R.drawable.ic_web_overview, section == null, null)
            if (ctx.can("nodes:read"))
                railItem("Needs attention", R.drawable.ic_web_history,
                    section is Screen.Attention, Screen.Attention(a))
            // Hidden only for an account login that would approve on itself.
            val approverAt = ui.approverOf(ctx.account)?.id ?: a
            // The item is hidden only when both hold: the login source is "account" and there is
            // no approver elsewhere, since approverAt falls back to this account.
            if (ctx.me.source != "account" || approverAt != a)
                railItem("Approvals", R.drawable.ic_web_shield_check,
                    section is Screen.Approvals, Screen.Approvals(approverAt))
            if (ctx.can("rules:read|doors:open"))
                railItem("Doors", R.drawable.ic_web_door, section is Screen.Doors, Screen.Doors(a))
            if (ctx.can("people:read"))
                railItem("People", R.drawable.ic_web_id_badge,
                    section is Screen.People || section is Screen.PersonPage, Screen.People(a))
            if (ctx.can("events:read"))
                railItem("Events", R.drawable.ic_web_activity, section is Screen.Events, Screen.Events(a))
            if (ctx.can("nodes:read"))
                railItem("Controllers", R.drawable.ic_web_chip,
                    section is Screen.Controllers, Screen.Controllers(a))
            if (ctx.can("audit:read"))
                railItem("Audit log", R.drawable.ic_web_doc, section is Screen.Audit, Screen.Audit(a))
        }
        VerticalDivider(color = t.line)
    }
}

/// Loads an account's context and hands it to `content`; until then the load is shown in a screen frame.
@Composable
fun WithAccount(ui: Ui, id: String, content: @Composable (AccountCtx) -> Unit) {
    // A loaded context renders at once and returns, so none of the loading code below is composed
    // for it.
    ui.contexts[id]?.let { content(it); return }
    // The store is read once per id, not on every recomposition.
    val account = remember(id) { ui.graph.store.get(id) }
    if (account == null) {
        // The account was removed: go home instead of loading a missing id.
        LaunchedEffect(id) { ui.home() }
        return
    }
    val load = rememberLoad(ui, id) {
        val s = ui.graph.sessions.of(account)
        // Checks the backend against this app's version; a signed-out 401 means this phone was removed.
        val hello = try {
            Pairing.checkVersion(s.api, BuildConfig.VERSION_NAME)
        } catch (e: ApiException) {
            // Only a 401 that is also signed out counts as removal; every other API error is
            // rethrown unchanged.
            if (e.status == 401 && e.signedOut) throw PhoneRemovedException(account, e.message)
            else throw e
        }
        val brand = hello.brand
        // Copy the realm's app settings onto the stored account, saving only what changed so an
        // unchanged account isn't rewritten on every load.
        hello.app?.lockS?.let { lockS ->
            ui.graph.store.get(id)?.takeIf { it.lockS != lockS }?.let { ui.graph.store.save(it.copy(lockS = lockS)) }
        }
        hello.app?.openConfirm?.let { openConfirm ->
            ui.graph.store.get(id)?.takeIf { it.openConfirm != openConfirm }?.let { ui.graph.store.save(it.copy(openConfirm = openConfirm)) }
        }
        hello.app?.push?.let { push ->
            ui.graph.store.get(id)?.takeIf { it.push != push }?.let {
                ui.graph.store.save(it.copy(push = push))
                // Apply the changed push setting on the device right away.
                Push.sync(ui.activity.applicationContext, false)
            }
        }
        val api = Admin(s, null)
        // An elvilio account skips the sites call entirely.
        val me = api.me(); val sites = if (account.elvilioAccount) emptyList() else api.sites()
        // Only a logo path under /auth/logo is fetched; it is decoded off the main thread.
        val logo = brand?.logo
            ?.takeIf { it.startsWith("/auth/logo") }
            ?.let { s.api.picture(it) }
            ?.let { bytes ->
                withContext(Dispatchers.Default) { decodeLogo(bytes) }
            }
        // The site is picked in order: the stored site if it is still listed, else the first
        // unretired site, else the first site. An account with no sites, such as an elvilio account,
        // gets a null siteId.
        val site = sites.firstOrNull { account.site != null && it.id == account.site } ?: sites.firstOrNull { !it.retired } ?: sites.firstOrNull()
        val ready = AccountCtx(account = account, session = s, me = me, sites = sites, site = site?.id, brand = brand, logo = logo)
        // A deep link's site pick (see the pendingOpen jump) lands on first load.
        ui.wantSite.remove(id)?.let { sid -> ui.siteOf(ready, sid)?.let { ready.siteId = it } }
        // Publishing here recomposes WithAccount, which then takes the early return and shows
        // content.
        ui.contexts[id] = ready
        ready
    }
    // An org with an empty name is titled "elvilio".
    ScreenFrame(ui, title = if (account.elvilioAccount) account.title else account.orgName.ifEmpty { "elvilio" }, refresh = load.refresh) { pad ->
        // The loaded context is published to ui.contexts, which recomposes into `content` above.
        Loaded(load, Modifier.padding(pad)) { }
    }
}
