/*
 * Builds the notification settings dialog. It lists the push modes this install can offer, saves a
 * tapped choice through Push.setMode, and shows what each account's push setting reaches now. The
 * account list is re-read whenever the store's change flow emits, so the "Now" section follows
 * edits while the dialog stays open. The test button closes the dialog, then asks the session of
 * every account whose push target kind isn't "none" to send a test push.
 */
package uk.co.elvilio.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import uk.co.elvilio.app.Notifier
import uk.co.elvilio.app.Push
import uk.co.elvilio.shared.Account

/** What the account's push setting actually reaches on this phone, in the
 * words the dialog uses. */
internal fun pushSummary(ctx: Context, a: Account): String =
    Push.words(Push.target(ctx, a.push), Push.distributors(ctx).firstOrNull())

@Composable
internal fun PushDialog(ui: Ui, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Re-read on every store change, not a captured list.
    val changes by ui.graph.store.changes.collectAsState()
    // The collected value serves only as the remember key: each new emission reruns store.list(),
    // and the same list is reused across other recompositions.
    val accounts = remember(changes) { ui.graph.store.list() }
    // Starts from the saved mode, then is set locally on each tap so the radio selection moves at
    // once, without reading Push.mode again.
    var mode by remember { mutableStateOf(Push.mode(ctx)) }
    // Google is only offered when this build includes it.
    val google = remember { Push.googleBuilt(ctx) }
    // Read once for the life of this composition, so an app installed or removed while the dialog
    // is open shows up only after it is reopened.
    val dists = remember { Push.distributors(ctx) }
    val t = LocalTokens.current
    // Without a UnifiedPush app installed, that choice is greyed out rather
    // than hidden.
    val choices = buildList {
        // Each Triple is (key, label, about). The key is both what Push.setMode stores and what
        // mode is compared against. For example, with two distributors the UnifiedPush text reads
        // "Through" plus the first one's name, then " (or the one you choose): no Google needed."
        add(Triple("auto", "Automatic",
            "Google where this phone and the server have it; otherwise a UnifiedPush app such as ntfy, if installed."))
        if (google) add(Triple("google", "Google",
            "Through Google's push service (Firebase), as most apps."))
        add(Triple("unifiedpush", "ntfy or another UnifiedPush app",
            if (dists.isEmpty())
                "Install ntfy (F-Droid or Google Play) first. It can use ntfy.sh or your own ntfy server."
            else "Through ${Push.distributorName(dists.first())}" +
                (if (dists.size > 1) " (or the one you choose)" else "") +
                ": no Google needed."))
        add(Triple("off", "Check every 15 minutes",
            "No push service. Notifications and sign-ins to approve can be up to 15 minutes late."))
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Notifications") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(Scale.sp2),
            ) {
                Text(
                    "A notification only wakes the app: what it says comes from your organisation's server, never through Google or ntfy.",
                    style = MaterialTheme.typography.bodySmall, color = t.muted,
                )
                for ((key, label, about) in choices) {
                    // Only the UnifiedPush row can be disabled, and only when no distributor was
                    // found.
                    val available = key != "unifiedpush" || dists.isNotEmpty()
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable(enabled = available) {
                                // The whole row is the tap target. Setting mode redraws the radio
                                // buttons, and Push.setMode records the key.
                                mode = key; Push.setMode(ui.activity, key)
                            }
                            .padding(vertical = Scale.sp1),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A null onClick leaves the click handling to the row's clickable, so the
                        // radio and the text share one tap area and one enabled state.
                        RadioButton(selected = mode == key, onClick = null,
                            enabled = available,
                            modifier = Modifier.padding(top = Scale.sp1, end = Scale.sp2))
                        Column {
                            Text(label, color = if (available) t.text
                                                else t.muted)
                            Small(about)
                        }
                    }
                }
                if (accounts.isNotEmpty()) {
                    SectionTitle("Now")
                    // Each line comes from pushSummary: the target reached by that account's push
                    // setting, put into words together with the first installed distributor, if
                    // any.
                    for (a in accounts) Small("${a.title}: ${pushSummary(ctx, a)}")
                    // Lives inside the accounts check, so with no accounts this warning is not
                    // shown either.
                    if (!Notifier.allowed(ctx))
                        Small("This phone doesn't let elvilio show notifications: allow them in its settings.",
                            tone = Tone.BAD)
                }
            }
        },
        confirmButton = {
            val pushed = accounts.filter { Push.target(ctx, it.push).kind != "none" }
            if (pushed.isNotEmpty())
                Button(onClick = {
                    onDismiss()
                    ui.act(null, "Test sent: it should show in a few seconds") {
                        // Runs inside ui.act with the toast text given above. The list is the one
                        // filtered when the button was composed, and each session is asked in
                        // turn.
                        for (a in pushed) ui.graph.sessions.of(a).testPush()
                    }
                }) { Text("Test notifications") }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) { Text("Close") }
        },
    )
}
