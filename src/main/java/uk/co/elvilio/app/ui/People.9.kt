package uk.co.elvilio.app.ui

import android.nfc.NfcAdapter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.launch
import uk.co.elvilio.shared.Whose

// --- Whose card is this? -------------------------------------------------------

@OptIn(ExperimentalLayoutApi::class)
@Composable fun WhoseScreen(ui: Ui, ctx: AccountCtx) {
    val activity = ui.activity
    val adapter = remember { NfcAdapter.getDefaultAdapter(activity) }
    val setup = rememberLoad(ui, ctx.account.id, ctx.siteId) {
        // The NFC map is read only with the rules:read permission, and a failed read counts as
        // missing. Either way it falls back to "first4", and the token type falls back to "WG".
        val map = if (ctx.can("rules:read")) runCatching { ctx.admin.settings().nfcMap }.getOrNull()
        else null
        (map ?: "first4") to runCatching { ctx.admin.tokenTypes().default }.getOrDefault("WG")
    }

    var typed by remember { mutableStateOf("") }
    var read by remember { mutableStateOf<String?>(null) }
    var answer by remember { mutableStateOf<Whose?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var last by remember { mutableStateOf("") }
    var token by remember { mutableStateOf("") }
    var action by remember { mutableStateOf<CardAction?>(null) }

    // Looks the card number up with the site's default token type.
    fun look(number: String) {
        // Until the setup load finishes, lookups use "WG". The token recorded with an answer is
        // the type actually used.
        val type = setup.value?.second ?: "WG"
        // The old answer and error are cleared before the call, so a stale result never shows
        // beside a new one. The number is kept in `last` so the dialog can repeat the lookup.
        busy = true; answer = null; error = null; last = number
        ui.scope.launch {
            runCatching { Cards.whose(ctx.admin, ctx.account.id, ctx.siteId, ctx.canLogs, number, type) }
                .onSuccess {
                    // A null result means the card isn't logged against anyone. This is kept apart
                    // from a failed call.
                    if (it == null) { error = "Not logged against a user" }
                    else { answer = it; token = type }
                }
                .onFailure { error = it.message ?: "Couldn't look up the card" }
            // This runs after both success and failure because runCatching absorbs the exception.
            busy = false
        }
    }

    val a = ctx.account.id

    // A scanned card is looked up straight away and shown in the same panel as a typed number.
    NfcCards(
        ui, setup.value?.first,
        onNoSerial = { error = "That card gave no serial number" },
        onRead = { uid, number ->
            read = uid
            look(number)
        },
    )

    ScreenFrame(ui, "Whose card is this?", ctx, icon = "check") { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(Scale.sp4),
            verticalArrangement = Arrangement.spacedBy(Scale.sp3),
        ) {
            Panel(Modifier.fillMaxWidth()) {
                val nfcReady = NfcGate(ui, adapter)
                Text("The wiki workflow", fontWeight = FontWeight.SemiBold)
                Text(
                    when {
                        nfcReady -> "Hold the card to the phone — it's looked up straight away, just like the old " +
                            "USB reader reading into LOGprobe. Or type the card number from the plastic."
                        else -> "Type the card number from the plastic (the long number on the printed card). From " +
                            "there it's looked up and, if it's a magstripe, the number is shown so you can key it " +
                            "into LOGprobe to get the creation keycode."
                    },
                    color = Bramble,
                )
                TextField(typed, { typed = it }, label = "Card number",
                    style = TextStyle(fontFamily = FontFamily.Monospace),
                    modifier = Modifier.fillMaxWidth())
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Scale.sp2)) {
                    Button({
                        // Blank input is ignored. A typed number goes through the same map as a
                        // scanned one, and clearing `read` hides the "Read from the card" label.
                        if (typed.isNotBlank()) { read = null; look(Cards.mapToken(typed, setup.value?.first ?: "first4")) }
                    }, loading = busy) { DaisyIcon("check"); Spacer(Modifier.width(Scale.sp1)); Text("Whose card") }
                    TextButton({ read = null; answer = null; typed = ""; last = ""; error = null }) {
                        DaisyIcon("x"); Spacer(Modifier.width(Scale.sp1)); Text("Clear")
                    }
                }
                if (read != null) Text("Read from the card", color = Teal, style = MaterialTheme.typography.labelMedium)
                ErrorText(error)
            }

            val people = answer
            // Results stay hidden while a lookup is running, so a half-updated panel is never
            // shown.
            if (people != null && !busy) {
                Panel(Modifier.fillMaxWidth()) {
                    Text("Cards at this number", fontWeight = FontWeight.SemiBold)
                    if (token.isNotEmpty())
                        Text("Looked up as $token", color = Bramble)
                    if (people.rows.isEmpty())
                        Text("No re#isters with this card. The wiki note: a generic/rangeholder card "
                            + "reads here through its own last-4, and goes no further until LOGprobe is fed the magstripe number.", color = Bramble)
                    else {
                        // The most common access code first, then every login.
                        val counts = people.rows.groupingBy { it.accessControlNumber }.eachCount()
                        // eachCount keeps the order codes first appear, so a tie goes to the
                        // earliest row. For example, codes 12, 7, 12 give main 12 with a count of
                        // 2.
                        val main = counts.maxByOrNull { it.value }?.key
                        if (main != null) Text("Main access code (register regN): $main for ${counts[main]}",
                            fontWeight = FontWeight.SemiBold)
                        Text("Every login on this card (paxton record):", color = Bramble)
                        people.rows.forEach { w ->
                            MetaRow(w.personName, buildString {
                                if (!w.valid) append("off/absent  "); append("#${w.accessControlNumber}")
                                if (w.occurrence.isNotEmpty()) append("  ·  ${w.occurrence}")
                            })
                        }
                        // Offer the creation keycode for the main access code.
                        val regN = counts[main] ?: 1
                        Row(horizontalArrangement = Arrangement.spacedBy(Scale.sp2), verticalAlignment = Alignment.CenterVertically) {
                            Button({ action = CardAction(main?.toString().orEmpty(), regN, null, a, token) }, icon = "key") { Text("Get creation keycode") }
                            Text("regN $regN", color = Bramble, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            }
        }
    }

    // The dialog shows while an action is set. When it's done, the last lookup runs again to show
    // the change, unless Clear has emptied `last`.
    action?.let { act ->
        CardActionDialog(ui, ctx, act, onDismiss = { action = null },
            onDone = { if (last.isNotEmpty()) look(last) })
    }
}
