package uk.co.elvilio.app

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.builtins.ListSerializer
import uk.co.elvilio.shared.Account
import uk.co.elvilio.shared.AccountStore
import uk.co.elvilio.shared.elvilioJson

/** Persists accounts to SharedPreferences as JSON; access is synchronized. */
class PrefsAccountStore(context: Context) : AccountStore {
    private val prefs = context.getSharedPreferences("elvilio", Context.MODE_PRIVATE)
    private val listSerializer = ListSerializer(Account.serializer())

    /** Bumped on every store write so observers can react to changes. */
    val changes = MutableStateFlow(0)

    @Synchronized override fun list(): List<Account> {
        val raw = prefs.getString("accounts", null) ?: return emptyList()
        // Unparseable JSON reads as no accounts; a following save or remove fails rather than
        // overwrite it.
        return runCatching { elvilioJson.decodeFromString(listSerializer, raw) }.getOrDefault(emptyList())
    }

    @Synchronized override fun save(account: Account) {
        // Any earlier entry with the same id is replaced, so ids stay unique.
        val all = list().filterNot { it.id == account.id } + account
        write(all.sortedBy { it.orgName.lowercase() })
    }

    @Synchronized override fun remove(id: String) = write(list().filterNot { it.id == id })

    private fun write(all: List<Account>) {
        prefs.getString("accounts", null)?.let { raw ->
            check(runCatching { elvilioJson.decodeFromString(listSerializer, raw) }.isSuccess) {
                "This phone's saved accounts can't be read, so they were left as they are."
            }
        }
        prefs.edit().putString("accounts", elvilioJson.encodeToString(listSerializer, all)).apply()
        // apply() updates the in-memory prefs at once, so observers reading list() see the new
        // value.
        changes.value++
    }

    // Per-account flag that is set once and never cleared.
    fun primed(id: String) = prefs.getBoolean("primed.$id", false)
    fun setPrimed(id: String) = prefs.edit().putBoolean("primed.$id", true).apply()
}
