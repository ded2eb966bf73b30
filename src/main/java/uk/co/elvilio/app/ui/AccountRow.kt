/*
 * Draws one account as a row that opens its approvals screen when tapped, with a menu button whose
 * Rename and Unpair items put the account into the caller's shared rename or unpair state.
 */
package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import uk.co.elvilio.app.R
import uk.co.elvilio.shared.Account

class AccountRow(
    private val ui: Ui,
    private val tokens: Tokens,
    private val rename: MutableState<Account?>,
    private val unpair: MutableState<Account?>,
) {
    @Composable
    operator fun invoke(a: Account) {
        // The open flag is remembered per row, so it survives recomposition but starts closed
        // whenever the row re-enters composition.
        val menu = remember { mutableStateOf(false) }
        // An empty display name falls back to the username.
        Line(a.display.ifEmpty { a.username }, onRow = { ui.go(Screen.Approvals(a.id)) },
            icon = R.drawable.ic_web_shield_check, detail = {
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = { menu.value = true }) { accountMenuIcon(tokens)() }
                    DropdownMenu(menu.value, { menu.value = false }) {
                        DropdownMenuItem(text = { Text("Rename…") },
                            onClick = { menu.value = false; rename.value = a })
                        DropdownMenuItem(text = { Text("Unpair…") },
                            onClick = { menu.value = false; unpair.value = a })
                    }
                }
            }) {
            Small(a.username + " · " + a.origin.removePrefix("https://"))
            Small("Approves this account's sign-ins, at every organisation you open with it")
        }
    }
}
