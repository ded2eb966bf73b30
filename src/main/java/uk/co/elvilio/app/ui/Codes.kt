package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import kotlinx.coroutines.delay
import uk.co.elvilio.shared.Totp
import uk.co.elvilio.shared.epochSeconds

/** The organisations' one-time codes: one for each account holding a code secret, renewed as its
 *  time runs out. */
@Composable
fun CodesScreen(ui: Ui) {
    // Opened once; a secret the key store can no longer open is left out.
    val secrets = remember {
        ui.graph.store.list().filter { it.totpSealed.isNotEmpty() }
            .mapNotNull { a -> runCatching { a to ui.graph.box.open(a.totpSealed) }.getOrNull() }
    }
    var now by remember { mutableLongStateOf(epochSeconds()) }
    LaunchedEffect(Unit) { while (true) { delay(1000); now = epochSeconds() } }
    ScreenFrame(ui, "One-time codes") { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(vertical = Scale.sp4)) {
            if (secrets.isEmpty()) item { EmptyNote("No organisation has given this phone one-time codes.") }
            cardItems(secrets, { it.first.id }) { (a, secret) ->
                Line(a.title, detail = {
                    Text(Totp.code(secret, now, a.totpDigits, a.totpPeriod),
                        style = MaterialTheme.typography.headlineSmall.copy(fontFamily = FontFamily.Monospace))
                }) { Small("${a.username} · renews in ${Totp.secondsLeft(now, a.totpPeriod)} s") }
            }
        }
    }
}
