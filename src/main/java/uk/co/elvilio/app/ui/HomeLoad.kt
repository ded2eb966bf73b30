package uk.co.elvilio.app.ui

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Loads the home screen's approvals, lockdown, alerts and controllers concurrently.
 */
private suspend fun loadHome(ui: Ui, ctx: AccountCtx): HomeData = coroutineScope {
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
        al?.count { counted(it) },
        al?.any { counted(it) && it.severity == "bad" } == true,
        // Controllers seen within the last two minutes.
        ns?.count { n -> n.lastSeen?.let { now - it < 120 } ?: false },
        ns?.size,
    )
}
