package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import uk.co.elvilio.app.widget.WidgetSpec

@Composable
fun LockdownScreen(ui: Ui, ctx: AccountCtx, start: Boolean = false) {
    // Current lockdown, plus the options only when the account may start one; a failed options call leaves them null.
    val load = rememberLoad(ui, arrayOf(ctx.account.id, ctx.siteId), 3000L) {
        // Only the first listed lockdown counts; an empty list reads as no lockdown.
        val lockdown = ctx.admin.lockdowns().firstOrNull()
        val options = if (ctx.can("doors:lockdown")) {
            runCatching { ctx.admin.lockdownOptions() }.getOrNull()
        } else {
            null
        }
        LockdownData(lockdown, options)
    }
    var ask by remember { mutableStateOf<String?>(null) }
    var startArea by remember { mutableStateOf<Int?>(null) }
    var startNote by remember { mutableStateOf("") }
    var drill by remember { mutableStateOf(false) }
    // Fallback wording for the status line when no site is set.
    val siteName = ctx.site?.name ?: "this site"
    // Keyed on start, so a new start value resets it; it begins false only when start is true.
    var started by remember(start) { mutableStateOf(!start) }
    // The home-screen item appears only when a site is set, since the widget spec needs its id and
    // name.
    ScreenFrame(
        ui, "Lockdown", ctx, "doors", load.refresh,
        menu = { close ->
            ctx.site?.let { s ->
                DropdownMenuItem(
                    text = { Text("Add to home screen") },
                    onClick = {
                        close()
                        putOnHomeScreen(ui, WidgetSpec("lockdown", ctx.account.id, s.id, title = s.name))
                    },
                )
            }
        },
    ) { pad ->
        Loaded(load, Modifier.padding(pad)) { data ->
            Text(if (data.lockdown != null) "Lockdown active at $siteName" else "No lockdown at $siteName")
        }
    }
}
