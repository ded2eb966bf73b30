package uk.co.elvilio.app.ui

import uk.co.elvilio.shared.Account
import uk.co.elvilio.shared.Session

/**
 * Renames the phone through [session], then stores the name it returns on the
 * locally stored copy of [account], if that copy still exists.
 */
suspend fun renameAccountPhone(session: Session, name: String, ui: Ui, account: Account) {
    val result = session.rename(name)
    // Reads the stored copy after the rename returns, so its fields are kept; a missing copy saves
    // nothing.
    ui.graph.store.get(account.id)?.let { existing ->
        ui.graph.store.save(existing.copy(displayName = result))
    }
}
