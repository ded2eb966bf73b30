/*
 * Draws the phone-pairing screen as one of three views chosen from caller-owned state: a progress
 * view while pairing runs, a form to name the phone once a link is known, or an entry view for
 * scanning or pasting a link. All state lives in MutableState holders passed in, so every
 * assignment here writes back to the caller and recomposes this screen. Setting pairing is the
 * only hand-off out of this screen.
 */
package uk.co.elvilio.app.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import uk.co.elvilio.shared.PairLink

@Composable
internal fun ColumnScope.PairScreenContent(
    askCamera: ManagedActivityResultLauncher<String, Boolean>,
    linkState: MutableState<PairLink?>,
    pairingState: MutableState<PairLink?>,
    nameState: MutableState<String>,
    errorState: MutableState<String?>,
    cameraState: MutableState<Boolean>,
    pastedState: MutableState<String>
) {
    // Delegating to the holders lets plain assignments update the caller's state.
    var link by linkState
    var pairing by pairingState
    var name by nameState
    var error by errorState
    // Read only; this composable never sets cameraState.
    val camera by cameraState
    var pasted by pastedState

    Column(
        modifier = Modifier.padding(Scale.sp4),
        verticalArrangement = Arrangement.spacedBy(Scale.sp3)
    ) {
        // A local copy lets the compiler smart-cast to non-null, which a delegated property does
        // not allow.
        val l = link
        // Pairing is checked first, so while both are set the form is hidden and the progress view
        // shows link's origin.
        if (l != null && pairing != null) {
            Text(text = "Pairing with " + l.origin.removePrefix("https://") + "\u2026")
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        } else if (l != null) {
            Text(
                text = "Pair with " + l.origin.removePrefix("https://"),
                style = MaterialTheme.typography.titleMedium
            )
            // Longer input, typed or pasted, is cut to its first 100 characters.
            OutlinedTextField(
                value = name,
                // The phone name is capped at 100 characters
                onValueChange = { name = it.take(100) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(text = "Phone name") },
                supportingText = { Text(text = "Up to 100 characters") },
                singleLine = true
            )
            Row(horizontalArrangement = Arrangement.spacedBy(Scale.sp2)) {
                // Only link is cleared, so the entry view comes back with the old pasted text and
                // any earlier error.
                OutlinedButton(
                    onClick = { link = null },
                    content = { Text(text = "Cancel") }
                )
                // The name is not checked here, so a blank name still starts pairing.
                Button(
                    onClick = {
                        pairing = l
                    },
                    content = {
                        Text(text = "Pair this phone")
                    }
                )
            }
        } else {
            // Nothing in this composable clears error, so a message stays until the caller resets
            // it.
            if (error != null) {
                Text(
                    text = error!!,
                    color = LocalTokens.current.bad
                )
            }
            Text(
                text = "In the web UI: Your profile \u2192 Phones \u2192 Pair a phone. Point the camera at the code it shows."
            )
            if (camera) {
                Box(modifier = Modifier.widthIn(max = 400.dp).fillMaxWidth().aspectRatio(1F).clip(shape = RoundedCornerShape(Scale.rLg))) {
                    // A valid scan sets link and leaves this view. An invalid one sets error and
                    // keeps the scanner showing.
                    QrScanner(
                        onScan = {
                            val parsed = PairLink.parse(it)
                            if (parsed != null) link = parsed
                            else error = "That isn't an elvilio pairing code."
                        }
                    )
                }
            } else {
                OutlinedButton(
                    onClick = { askCamera.launch(Manifest.permission.CAMERA) },
                    content = {
                        Text(text = "Scan QR code")
                    }
                )
            }
            Text(
                text = "Or paste the link under the code:",
                color = LocalTokens.current.muted
            )
            OutlinedTextField(
                value = pasted,
                onValueChange = { pasted = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(text = "elvilio://pair?s=\u2026") },
                singleLine = true
            )
            // The button is enabled once pasted has a non-whitespace character. parse gets the
            // text untrimmed.
            Button(
                onClick = {
                    val parsed = PairLink.parse(pasted)
                    if (parsed != null) link = parsed else error = "That isn't an elvilio pairing link."
                },
                enabled = pasted.isNotBlank(),
                content = {
                    Text(text = "Continue to pairing")
                }
            )
        }
    }
}
