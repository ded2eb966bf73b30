package uk.co.elvilio.app.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import uk.co.elvilio.app.BuildConfig
import uk.co.elvilio.shared.About
import uk.co.elvilio.shared.Me
import uk.co.elvilio.shared.elvilioJson

// About screen: device + app card, pairings, and the copy of both for a report.
//
// Each account's server version comes from `/auth/me`, fetched once per
// account by a [LaunchedEffect] into an in-memory map that is read back at
// render time. One unreachable server keeps its row; only its version is
// missing.
@Composable
fun AboutScreen(ui: Ui) {
    // Read once per entry into the screen; accounts paired while it stays open do not appear, and
    // the fetch loop below covers only this snapshot.
    val accounts = remember { ui.graph.store.list() }
    // In-memory cache of `/auth/me.serverVersion` per account id; populated
    // lazily below and read back live per render so the version shows as
    // soon as the fetch lands.
    val versions: SnapshotStateMap<String, String?> = remember { mutableStateMapOf() }
    // Keyed on Unit, so it runs once per composition of this screen, not on every recomposition.
    LaunchedEffect(Unit) {
        for (account in accounts) {
            // Each fetch is wrapped on its own, so one failing server leaves the remaining
            // accounts still queried, one after another.
            val v = runCatching {
                val body = ui.graph.sessions.of(account).call("GET", "/auth/me", null, null)
                elvilioJson.decodeFromString(Me.serializer(), body).serverVersion
            }.getOrNull()
            // An empty version is stored as null, so a blank reply and a failed fetch render
            // alike. Reading an id that has no entry also yields null.
            versions[account.id] = v?.takeIf { it.isNotEmpty() }
        }
    }
    // Formats in the device's current zone as day, abbreviated month and four-digit year;
    // remembered so it is built once rather than on every recomposition.
    val fmt = remember {
        DateTimeFormatter.ofPattern("d MMM yyyy").withZone(ZoneId.systemDefault())
    }

    val app = About.App(
        version = BuildConfig.VERSION_NAME,
        build = BuildConfig.VERSION_CODE,
        built = BuildConfig.BUILT,
        commit = BuildConfig.COMMIT,
    )
    val phone = About.Phone(
        model = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
        // RELEASE is a platform type; fall back to an empty string.
        android = Build.VERSION.RELEASE ?: "",
    )
    // Rebuilt on every recomposition, so each row picks up its version as soon as its fetch writes
    // into `versions`.
    val pairings = accounts.map { account ->
        About.Pairing(
            name = account.title,
            address = account.origin.removePrefix("https://"),
            signedInAs = account.username,
            serverVersion = versions[account.id],
            pairedAt = account.pairedAt,
        )
    }

    val clipboard = LocalClipboardManager.current
    val t = LocalTokens.current

    ScreenFrame(ui, "About") { pad ->
        LazyColumn(
            modifier = Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(Scale.sp4),
            verticalArrangement = Arrangement.spacedBy(Scale.sp3),
        ) {
            // Device + app card. Side padding stays on the card so its
            // background hugs its content rather than spanning the full bleed.
            item {
                // Read inside the item because each lazy item composes on its own.
                val tokens = LocalTokens.current
                Column(
                    modifier = Modifier
                        .padding(horizontal = Scale.sp3, vertical = Scale.sp3)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(Scale.rLg))
                        .background(tokens.panel),
                    verticalArrangement = Arrangement.spacedBy(Scale.sp1),
                ) {
                    Text(
                        "${phone.model} · Android ${phone.android}",
                        style = Type.body.copy(color = tokens.text),
                        modifier = Modifier.padding(horizontal = Scale.sp3, vertical = 1.dp),
                    )
                    Text(
                        "v${app.version} · build ${app.build} · ${app.built} · ${app.commit}",
                        style = MaterialTheme.typography.bodySmall.copy(color = tokens.muted, fontFamily = FontFamily.Monospace),
                        modifier = Modifier.padding(horizontal = Scale.sp3, vertical = 1.dp),
                    )
                }
            }

            // Pairings caption. Skipped entirely on an empty install — the
            // caption itself would sit above nothing.
            if (pairings.isNotEmpty()) {
                item {
                    Text(
                        "PAIRED TO",
                        style = MaterialTheme.typography.labelSmall.copy(color = LocalTokens.current.muted),
                        modifier = Modifier.padding(top = Scale.sp2),
                    )
                }
            }
            // Pairings table, one row per server.
            items(pairings.size) { i ->
                val tokens = LocalTokens.current
                val p = pairings[i]
                Column(
                    modifier = Modifier
                        .padding(horizontal = Scale.sp3)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(Scale.rLg))
                        .background(tokens.panel),
                    verticalArrangement = Arrangement.spacedBy(Scale.sp2),
                ) {
                    Text(
                        p.name,
                        style = MaterialTheme.typography.bodyMedium.copy(color = tokens.text, fontSize = 13.sp),
                        modifier = Modifier.padding(horizontal = Scale.sp3, vertical = 1.dp),
                    )
                    Text(
                        "${p.address} · ${p.signedInAs} · server ${p.serverVersion ?: "unknown"}" +
                            (if (p.pairedAt > 0) " · paired " + fmt.format(Instant.ofEpochSecond(p.pairedAt)) else ""),
                        style = MaterialTheme.typography.bodySmall.copy(color = tokens.muted),
                        modifier = Modifier.padding(horizontal = Scale.sp3, vertical = 1.dp),
                    )
                }
            }

            // "Copy info for my report", under the lines it copies.
            item { with(AboutCopyItem(clipboard, app, phone, pairings, fmt, ui, t)) { invoke() } }
        }
    }
}
