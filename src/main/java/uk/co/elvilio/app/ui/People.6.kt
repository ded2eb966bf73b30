package uk.co.elvilio.app.ui

import android.nfc.NfcAdapter
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import uk.co.elvilio.shared.Nfc
import uk.co.elvilio.shared.TokenType
import uk.co.elvilio.shared.TokenTypes

/** The card type + number fields.

 * With `nfc`, tells whether and how the phone can read the card. */
@Composable
fun CardFields(
    setup: Pair<String, TokenTypes>?,
    types: List<TokenType>,
    entry: CardEntry,
    nfc: Boolean = true,
    numberLabel: String = "Card number",
    enabled: Boolean = true,
) {
    val context = LocalContext.current
    // Looked up once per composition; null means the device has no NFC hardware.
    val adapter = remember { NfcAdapter.getDefaultAdapter(context) }
    var typeOpen by remember { mutableStateOf(false) }
    // Falls back to the site's default type when the entry's type isn't one of `types`.
    LaunchedEffect(setup, types) {
        // Without `setup`, an unknown or null type is left as it is.
        val tt = setup?.second ?: return@LaunchedEffect
        if (entry.type == null || types.none { it.code == entry.type }) {
            // Prefers the site default if it is listed, then the first listed type; with an empty
            // `types` it still sets the site default, even though no listed type matches it.
            entry.type = (types.firstOrNull { it.code == tt.default }?.code ?: types.firstOrNull()?.code
                ?: tt.default)
        }
    }
    val tokens = LocalTokens.current
    if (nfc) {
        when {
            adapter == null -> Text("This device has no NFC: type the card's number.")
            !adapter.isEnabled -> Text(
                "NFC is off: turn it on in the phone's settings, or type the card's number.",
                color = tokens.warn,
            )
            else -> {
                Text("Hold the card flat against the back of the phone, or type its number.")
                // Uses the raw site key when `Nfc.MAPS` has no entry for it, and "…" when there is
                // no setup.
                val label = Nfc.MAPS[setup?.first] ?: setup?.first ?: "…"
                Small("A phone reads the card's serial number; it's turned into the number this site's " +
                    "readers send ($label: Site settings → Phone NFC).")
            }
        }
    }
    entry.read?.let { Small("Read the card (serial $it)") }
    // With a single type there is no menu; the effect above picks that type.
    if (types.size > 1) {
        Box {
            OutlinedButton({ typeOpen = true }, Modifier.fillMaxWidth()) {
                Text(types.find { it.code == entry.type }?.let { "${it.label} (${it.code})" } ?: "Type")
            }
            DropdownMenu(typeOpen, { typeOpen = false }) {
                types.forEach { tt ->
                    DropdownMenuItem({ Text("${tt.label} (${tt.code})") }, {
                        typeOpen = false; entry.type = tt.code
                    })
                }
            }
        }
    }
    // Null when the type isn't listed, so no example or hint is shown.
    val kind = types.find { it.code == entry.type }
    val example = kind?.example?.takeIf { it.isNotEmpty() }
    // When disabled, the field shows empty text but `entry.number` keeps its value. Typed input is
    // capped at 128 characters.
    OutlinedTextField(
        if (enabled) entry.number else "",
        { entry.number = it.take(128); entry.read = null },   // typed = not the read card
        Modifier.fillMaxWidth(),
        label = { Text(numberLabel) },
        singleLine = true,
        enabled = enabled,
        placeholder = if (!enabled) ({ Text("Different card type: re-read this card") }) else null,
        supportingText = if (enabled && (example != null || !kind?.hint.isNullOrEmpty())) {
            {
                Text(listOfNotNull(
                    example?.let { "e.g. $it" },
                    kind?.hint?.takeIf { it.isNotEmpty() },
                ).joinToString(". "))
            }
        } else null,
    )
}
