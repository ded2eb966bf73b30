package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** The lockdown tab: under lockdown its banner, the controls to widen, release or end it,
 * and its doors; otherwise, where allowed, the choice to lock down the whole site or one
 * of its areas. */
class LockdownContent(private val startedState: MutableState<Boolean>,
                      private val ctx: AccountCtx, private val siteName: String, private val ui: Ui,
                      private val load: Loader<LockdownData>, private val startAreaState: MutableState<Int?>,
                      private val askState: MutableState<String?>, private val startNoteState: MutableState<String>,
                      private val drillState: MutableState<Boolean>) : @Composable (LockdownData) -> Unit {
    @Composable override fun invoke(ld: LockdownData) {
        // Keyed on the data, so it runs again each time a reload delivers new data, and the
        // previous run is cancelled.
        LaunchedEffect(ld) { lockdownEffect(ld, ctx, startedState, startAreaState, askState) }
        val cur = ld.current; val opts = ld.options
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = Scale.sp4)) {
            if (cur != null) {
                item { lockdownBanner(cur, ctx) }
                item { lockdownActions(ctx, cur, opts, askState) }
                item { lockdownIntro() }
                cardItems(cur.doors, { it.id }, doorCardContent = doorCardContent())
            } else {
                item { noLockdownHeader(siteName) }
                when {
                    // Permission is checked before the options, so users without it see that
                    // notice even when no options were loaded.
                    !ctx.can("doors:lockdown") -> item { noPermissionNotice() }
                    opts == null -> item { noOptionsNotice() }
                    !opts.enabled -> item { disabledNotice(siteName) }
                    else -> {
                        val choices = buildList {
                            // A null id stands for the whole site, and it is listed before the
                            // areas.
                            if (opts.site) add(null to "Every door of the site (${opts.siteDoors})")
                            // A count of 1 reads "1 door" and a count of 3 reads "3 doors".
                            opts.areas.forEach { add(it.id to "${it.name} (${it.doors} door${if (it.doors == 1) "" else "s"})") }
                        }
                        // Empty when the site isn't offered and no areas are listed.
                        if (choices.isEmpty()) item { noChoicesNotice() }
                        else item { startChoices(choices, startAreaState, opts, startNoteState, drillState, askState) }
                    }
                }
            }
        }

        // The confirm dialog for the pending action, if any.
        val action = askState.value
        if (action != null) {
            // For "release:12" this gives 12. For "start", "end" or "release:" with nothing after
            // the colon it gives null.
            val targetId = action.substringAfter(':', "").toIntOrNull()
            // Searches the current lockdown's areas before the offered areas, so the first area
            // with that id wins.
            val targetArea = ((cur?.areas ?: emptyList()) + (opts?.areas ?: emptyList()))
                .firstOrNull { targetId != null && it.id == targetId }
            when {
                // Every confirm handler clears the pending action before acting, so the dialog
                // closes before the request runs.
                action == "start" -> ConfirmDialog(
                    "Lock down now?",
                    "Every card is refused at these doors at once. Everyone signed in here sees it.",
                    "Lock down now", onDismiss = { askState.value = null }, destructive = true,
                ) { askState.value = null; ui.act(ctx.session, "Locked down", onDone = load.refresh,
                    action = lockedDownAction(ctx, startAreaState, startNoteState,
                        drillState))
                }
                // Only shown while a lockdown is current. A null target means stepping down to the
                // lockdown's own areas rather than releasing one area.
                action.startsWith("release:") && cur != null -> ConfirmDialog(
                    title = if (targetArea != null) "Release ${targetArea.name}?"
                        else "Step down to ${cur.areas.joinToString { it.name }}?",
                    message = if (targetArea != null) "${targetArea.name}'s doors go back to " +
                            "their schedules (and any override set before); the rest stay " +
                            "locked down. You confirm it's you with this phone's lock."
                        else "Only ${cur.areas.joinToString { it.name }} stay locked down; the " +
                            "rest of the site's doors go back to their schedules. You confirm " +
                            "it's you with this phone's lock.",
                    okLabel = if (targetArea != null) "Release it" else "Step down",
                    onDismiss = { askState.value = null },
                    pinPrompt = "Why (optional)",
                ) { note -> askState.value = null; ui.act(ctx.session, "Released", onDone = load.refresh,
                    action = releasedAction(ctx, cur, targetId, note))
                }
                // A null target widens the lockdown to the whole site.
                action.startsWith("widen:") -> ConfirmDialog(
                    title = if (targetArea != null) "Lock down ${targetArea.name} too?"
                        else "Lock down the whole site?",
                    message = if (targetArea != null) "Its doors are locked down too, in the " +
                        "same lockdown." else "Every door of the site is locked down too, in " +
                        "the same lockdown.",
                    okLabel = "Lock them down",
                    onDismiss = { askState.value = null }, destructive = true,
                ) { askState.value = null; ui.act(ctx.session, "Locked down", onDone = load.refresh,
                    action = lockedDownAreaAction(ctx, targetId, cur))
                }
                action == "end" && cur != null -> ConfirmDialog(
                    title = "End the lockdown of ${cur.scope}?",
                    message = "Every one of its doors goes back to its schedule, and to any " +
                        "override an operator set before. You confirm it's you with this " +
                        "phone's lock.",
                    okLabel = "End it",
                    onDismiss = { askState.value = null },
                    pinPrompt = "Why (optional)",
                ) { note -> askState.value = null; ui.act(ctx.session, "Lockdown ended", onDone = load.refresh,
                    action = lockdownEndedAction(ctx, cur, note))
                }
            }
        }
    }
}
