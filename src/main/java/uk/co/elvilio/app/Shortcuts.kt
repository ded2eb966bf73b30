/*
 * Publishes the launcher's dynamic shortcuts for one account. set builds up to four candidate
 * entries and keeps only those whose permission test passes. It trims them to the platform's
 * per-activity limit and replaces the whole published set, while clear removes them all. Each
 * shortcut launches MainActivity with the account, a kind string and the optional site as extras,
 * so the receiving activity must read those same extra keys. The caller supplies the permission
 * test, and the object keeps no state between calls.
 */
package uk.co.elvilio.app

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

/**
 * Launcher shortcuts: long-press the app icon for a door, the events, whose card, or an access check.
 * Only actions the signed-in roles can run are offered.
 */
object Shortcuts {

    /**
     * allowed receives permission strings, some holding a pipe between alternatives, and how those
     * are matched is up to the caller; a null site ends up as a null string extra.
     */
    fun set(
        context: Context,
        account: String,
        site: Int?,
        allowed: (String) -> Boolean,
    ) {
        // listOfNotNull drops every candidate whose takeIf test fails, so the listed order is the
        // rank order. The whose-card entry needs both of its checks to pass.
        val items = listOfNotNull(
            One(
                id = "doors",
                label = "Doors",
                long = "Doors: open one, or its state",
                icon = R.drawable.ic_web_door,
                kind = "door",
            ).takeIf { allowed("rules:read|doors:open") },
            One(
                id = "events",
                label = "Events",
                long = "Events at the doors",
                icon = R.drawable.ic_web_activity,
                kind = "event",
            ).takeIf { allowed("events:read") },
            One(
                id = "whose",
                label = "Whose card?",
                long = "Whose card is this?",
                icon = R.drawable.ic_web_card,
                kind = "whose",
            ).takeIf { allowed("people:read") && allowed("credentials:write|credentials:reveal") },
            One(
                id = "check",
                label = "Check access",
                long = "Check access",
                icon = R.drawable.ic_web_shield_check,
                kind = "check",
            ).takeIf { allowed("simulate:run") },
        )
        // Android caps the number of dynamic shortcuts per activity; take what fits.
        val limit = ShortcutManagerCompat.getMaxShortcutCountPerActivity(context).coerceAtLeast(1)

        // Ranks follow position after filtering: if only events and check survive, they get ranks
        // 0 and 1. CLEAR_TOP closes whatever sits above an existing MainActivity in its task
        // instead of stacking another copy.
        val shortcuts = items.take(limit).mapIndexed { rank, one ->
            ShortcutInfoCompat.Builder(context, one.id)
                .setShortLabel(one.label)
                .setLongLabel(one.long)
                .setRank(rank)
                .setIcon(IconCompat.createWithResource(context, one.icon))
                .setIntent(
                    Intent(context, MainActivity::class.java)
                        .setAction(Intent.ACTION_VIEW)
                        .setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
                        )
                        .putExtra("elvilio.account", account)
                        .putExtra("elvilio.kind", one.kind)
                        // The site travels as a string.
                        .putExtra("elvilio.site", site?.toString()),
                )
                .build()
        }
        // setDynamicShortcuts replaces every earlier dynamic shortcut, so losing a permission
        // removes its entry on the next call. runCatching swallows any exception, which leaves the
        // previous set published without any report.
        runCatching { ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts) }
    }

    /** Drops every dynamic shortcut offered. */
    fun clear(context: Context) {
        // Any exception is swallowed, so callers get no sign of whether removal happened.
        runCatching { ShortcutManagerCompat.removeAllDynamicShortcuts(context) }
    }

    /** One offered shortcut: its id, labels, icon and the kind of screen it opens. */
    data class One(
        val id: String,
        val label: String,
        val long: String,
        val icon: Int,
        val kind: String,
    )
}
