/*
 * Builds the body of the card-lookup panel as a composable lambda over state holders owned by the
 * caller, so changes made here show up wherever else those states are read. The top text reflects
 * the NFC adapter: missing, switched off, or ready, in which case it names the site's encoding
 * form. Below that, the last read serial appears if there is one, and a text field with a Look up
 * button passes the trimmed typed number to whoseLook along with the shared states. Progress and
 * errors are shown from busy and error, which this code only reads.
 */
package uk.co.elvilio.app.ui

import android.nfc.NfcAdapter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.elvilio.shared.Nfc
import uk.co.elvilio.shared.Whose

/**
 * The phone-tap half of WHOSE: says whether this device can read a card over
 * NFC, shows the serial last read, and turns it into the number the readers
 * send under the site's encoding (shared/Nfc). Always paired with typing a
 * number. No NFC on this device is not an error screen; the typed half is
 * still whole.
 */
internal fun WhoseScreenPanelContent(
    adapter: NfcAdapter?,
    setup: Loader<Pair<String, String>>,
    read: MutableState<String?>,
    ui: Ui,
    ctx: AccountCtx,
    typed: MutableState<String>,
    busy: MutableState<Boolean>,
    last: MutableState<String>,
    error: MutableState<String?>,
    answer: MutableState<Whose?>,
    token: MutableState<String>,
): @Composable ColumnScope.() -> Unit =
    {
        Column(
            Modifier.padding(Scale.sp4),
            verticalArrangement = Arrangement.spacedBy(Scale.sp3),
        ) {
            if (adapter == null) {
                Text("This device has no NFC. Type the card's number instead.")
            } else if (!adapter.isEnabled) {
                Text("NFC is off: turn it on in the phone's settings, or type the card's number.", color = toneColor(Tone.WARN))
            } else {
                val map = setup.value?.first
                // Uses the named form from Nfc.MAPS when the key is known, else the raw key, else
                // an ellipsis while setup has no value yet.
                val form = Nfc.MAPS[map] ?: (map ?: "…")
                Text("Hold the card flat against the back of the phone.", style = MaterialTheme.typography.titleMedium)
                Small("A phone reads the card's serial number; it's turned into the number this site's readers send ($form: Site settings → Phone NFC).")
            }
            // Shown only while read holds a serial; pressing Look up clears it.
            read.value?.let { Small("Read the card (serial $it)") }
            Row(
                horizontalArrangement = Arrangement.spacedBy(Scale.sp2),
                verticalAlignment = Alignment.Bottom,
            ) {
                OutlinedTextField(
                    typed.value, { typed.value = it },
                    label = { Text("The number on the card") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // The button is disabled while the input is blank or a lookup is busy, so it can't
                // start a second lookup while one is still running.
                Button(
                    {
                        // Clears the shown serial before a typed lookup, so its line disappears
                        // from the panel.
                        read.value = null
                        whoseLook(setup, ui, last, error, busy, ctx, answer, token, typed.value.trim())
                    },
                    modifier = Modifier.height(56.dp),
                    enabled = typed.value.isNotBlank() && !busy.value,
                ) { Text("Look up") }
            }
            if (busy.value) Small("Looking it up…")
            error.value?.let { Text(it, color = LocalTokens.current.bad) }
        }
    }
