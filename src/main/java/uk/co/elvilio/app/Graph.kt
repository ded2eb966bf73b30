/*
 * Creates each dependency once, in declaration order, and hands the same store, net and keys
 * instances to both Sessions and Pairing.
 */
package uk.co.elvilio.app

import android.content.Context
import android.os.Build
import uk.co.elvilio.shared.DeviceInfo
import uk.co.elvilio.shared.Pairing
import uk.co.elvilio.shared.Sessions

/** Composition root: one graph per process, built once in [ElvilioApp.onCreate]. */
class Graph(context: Context) {
    val store = PrefsAccountStore(context)
    val keys = KeystoreKeys(context)
    val box = KeystoreBox()
    val net = AndroidNet()
    val sessions = Sessions(store, net, keys)
    /**
     * The name is the manufacturer with its first letter uppercased plus the model, cut to 100
     * characters, so "google" and "Pixel 8" give "Google Pixel 8".
     */
    val device = DeviceInfo(
        name = listOf(Build.MANUFACTURER.replaceFirstChar { it.uppercase() }, Build.MODEL)
            .joinToString(" ").take(100),
        platform = "android",
        model = Build.MODEL.take(100),
        appVersion = BuildConfig.VERSION_NAME,
    )
    val pairing = Pairing(store, net, keys, box, device)
}
