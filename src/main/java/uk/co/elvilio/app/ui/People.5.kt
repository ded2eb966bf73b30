package uk.co.elvilio.app.ui

import android.nfc.NfcAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

import kotlin.Pair

import uk.co.elvilio.shared.Nfc
import uk.co.elvilio.shared.TokenTypes

/**
 * NFC card scan. While [map] is non-null, each tap reads the card UID and hands it to [onRead]
 * as `(uid, number)`, where `number` is resolved from the UID through [map]. A tag without a
 * UID calls [onNoSerial] instead. With no [map] the reader is not enabled.
 */
@Composable
fun NfcCards(ui: Ui, map: String?, onNoSerial: () -> Unit = {}, onRead: (uid: String, number: String?) -> Unit) {
    val activity = ui.activity
    val adapter = remember { NfcAdapter.getDefaultAdapter(activity) }
    // The reader callback is registered once per adapter and map, so it reads the latest lambdas
    // through these states instead of re-enabling reader mode on every recomposition.
    val onReadLatest = androidx.compose.runtime.rememberUpdatedState(onRead); val onNoSerialLatest = androidx.compose.runtime.rememberUpdatedState(onNoSerial)
    // Keyed on map, so a changed map re-registers the reader, and a null map leaves it disabled.
    DisposableEffect(adapter, map) {
        if (adapter != null && map != null) {
            adapter.enableReaderMode(activity, { tag ->
                // A tag without a serial gives an empty UID; report it as a no-serial miss
                // instead of a read.
                val uid = Nfc.hex(tag.id ?: ByteArray(0))
                // The reader callback does not run on the UI thread, so the callbacks are posted
                // to it.
                activity.runOnUiThread {
                    if (uid.isEmpty()) onNoSerialLatest.value() else onReadLatest.value(uid, Nfc.number(uid, map))
                }
            }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NFC_F or
                NfcAdapter.FLAG_READER_NFC_V or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null)
        }
        // Disable reader mode on dispose so taps are no longer captured.
        onDispose { adapter?.disableReaderMode(activity) }
    }
}

/**
 * Loads the per-site card setup: the NFC UID->number map (falling back to "first4") and the
 * token-type catalogue.
 */
@Composable
fun rememberCardSetup(ui: Ui, ctx: AccountCtx): Loader<Pair<String, TokenTypes>> {
    // Keyed on account and site, so switching either reloads the setup.
    val loader = rememberLoad(ui, arrayOf(ctx.account.id, ctx.siteId, "cards")) {
        // The settings are only fetched with `rules:read`, and a failed fetch is not fatal:
        // the map then falls back to the first-4-bytes default.
        val map = if (ctx.can("rules:read")) {
            runCatching { ctx.admin.settings().nfcMap }.getOrNull()
        } else null
        (map ?: "first4") to ctx.admin.tokenTypes()
    }
    return loader
}
