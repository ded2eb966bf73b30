package uk.co.elvilio.app.ui

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import uk.co.elvilio.shared.Alert
import uk.co.elvilio.shared.Approval
import uk.co.elvilio.shared.Controller
import uk.co.elvilio.shared.Lockdown
import uk.co.elvilio.shared.Session

/**
 * Loads the home screen's approvals, lockdown, alerts and controllers concurrently.
 */
internal suspend fun loadHome(ui: Ui, ctx: AccountCtx): HomeData = coroutineScope {
    // Approvals use the approver's session if there is one, else this login unless it is the account's own.
    val approverSession = ui.approverOf(ctx.account)?.let { ui.graph.sessions.of(it) }
        ?: ctx.session.takeIf { ctx.me.source != "account" }
    // All four loads start before any await, so the screen waits for the slowest rather than their
    // sum; coroutineScope cancels the rest if one fails.
    val approvals = async { loadApprovals(approverSession) }
    val ld = async { loadLockdown(ctx) }
    val alerts = async { loadAlerts(ctx) }
    val nodes = async { loadNodes(ctx) }
    val al = alerts.await()
    val ns = nodes.await()
    // Epoch seconds, so the 120 check assumes lastSeen is in seconds too.
    val now = System.currentTimeMillis() / 1000
    HomeData(
        approvals.await(),
        ld.await(),
        al?.count { it.counted() },
        al?.any { it.counted() && it.severity == "bad" } == true,
        // Controllers seen within the last two minutes.
        ns?.count { n -> n.lastSeen?.let { now - it < 120 } ?: false },
        ns?.size,
    )
}

/** A failed fetch, or no session to ask, counts as no approvals, so the card is hidden rather than the screen erroring. */
private suspend fun loadApprovals(session: Session?): List<Approval> =
    session?.let { runCatching { it.approvals() }.getOrNull() }.orEmpty()

/** The lockdown on now; null both when none is on and when the fetch fails, so the banner is hidden. */
private suspend fun loadLockdown(ctx: AccountCtx): Lockdown? =
    runCatching { ctx.admin.lockdowns().firstOrNull() }.getOrNull()

/** Null, not empty, without nodes:read or when the fetch fails, so the tile shows "–" instead of claiming nothing is wrong. */
private suspend fun loadAlerts(ctx: AccountCtx): List<Alert>? =
    if (ctx.can("nodes:read")) runCatching { ctx.admin.status().alerts }.getOrNull() else null

/** The controllers, null as for [loadAlerts]. */
private suspend fun loadNodes(ctx: AccountCtx): List<Controller>? =
    if (ctx.can("nodes:read")) runCatching { ctx.admin.controllers() }.getOrNull() else null
