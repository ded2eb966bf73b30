/*
 * Lists the accounts this phone is paired with and runs the rename and unpair actions on them. The
 * screen re-reads the store whenever its change flow emits. AccountRow gets the two dialog
 * holders, and setting either one opens a ConfirmDialog. Confirming clears the holder and runs the
 * work through ui.act.
 */
package uk.co.elvilio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import uk.co.elvilio.shared.Account
import uk.co.elvilio.shared.Session

/**
 * Renames the phone through [session], then stores the name it returns on the
 * locally stored copy of [account], if that copy still exists.
 */
suspend fun renameAccountPhone(session: Session, name: String, ui: Ui, account: Account) {
    val result = session.rename(name)
    // The copy is looked up after the suspending rename. If the account left the store meanwhile,
    // the returned name is dropped rather than saved.
    ui.graph.store.get(account.id)?.let { existing ->
        ui.graph.store.save(existing.copy(phoneName = result))
    }
}

/** The root screen: the paired organisations, the elvilio account's row, and the way to pairing,
 *  notifications and About. */
@Composable
fun AccountsScreen(ui: Ui) {
    val changes by ui.graph.store.changes.collectAsState()
    // The value of changes serves only as the remember key, so each emission re-runs list().
    val accounts = remember(changes) { ui.graph.store.list() }
    // A null holder means no dialog is open. AccountRow sets these holders, and the blocks further
    // down render the matching dialog.
    val rename = remember { mutableStateOf<Account?>(null) }
    val unpair = remember { mutableStateOf<Account?>(null) }
    var push by remember { mutableStateOf(false) }
    val row = AccountRow(ui, LocalTokens.current, rename, unpair)
    ScreenFrame(ui, "elvilio", menu = { close ->
        DropdownMenuItem(text = { Text("Pair with an organisation") }, onClick = { close(); ui.go(Screen.Pair()) })
        DropdownMenuItem(text = { Text("Notifications…") }, onClick = { close(); push = true })
        DropdownMenuItem(text = { Text("About") }, onClick = { close(); ui.go(Screen.About) })
    }) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(vertical = Scale.sp4),
            verticalArrangement = Arrangement.spacedBy(Scale.sp3)) {
            // With no accounts, this note and pairing button take the place of all rows.
            if (accounts.isEmpty()) item {
                EmptyNote("This phone isn't paired with any organisation yet.")
                Primary("Pair with an organisation", { ui.go(Screen.Pair()) }, fullWidth = true)
            }
            cardItems(Account.orgs(accounts), { it.id }) { a ->
                Line(a.title, onRow = { ui.go(Screen.Home(a.id)) }, detail = { Chevron() }) {
                    Small(a.username + " · " + a.origin.removePrefix("https://"))
                }
            }
            // Only accounts flagged elvilioAccount get the full row with the rename and unpair
            // controls.
            cardItems(accounts.filter { it.elvilioAccount }, { it.id }) { row(it) }
        }
    }
    rename.value?.let { a ->
        ConfirmDialog("Rename this phone", "The name it has in ${a.title}: ${a.phoneName}", "Rename",
            { rename.value = null }, noteLabel = "Phone name", noteRequired = true) { name ->
            rename.value = null
            // The holder is cleared first, so the dialog closes while the rename runs. The name is
            // trimmed before it is sent.
            ui.act(done = "Renamed") { renameAccountPhone(ui.graph.sessions.of(a), name.trim(), ui, a) }
        }
    }
    unpair.value?.let { a ->
        ConfirmDialog("Unpair this phone?", "${a.title} (${a.username}) will no longer reach this phone.", "Unpair",
            { unpair.value = null }, destructive = true) {
            unpair.value = null
            ui.act(done = "Unpaired") {
                // ui.forget only runs after unpair returns, so a failing unpair leaves the local
                // account in place.
                ui.graph.sessions.of(a).unpair()
                ui.forget(a.id)
            }
        }
    }
    // The dismiss callback resets push, which hides the dialog.
    if (push) PushDialog(ui) { push = false }
}
