package uk.co.elvilio.shared

/** Keeps one live [Session] per account id, above [AccountStore] + [PhoneKeys] + [PlatformNet].
 *
 * [of] is idempotent per account id. [forget] drops that account's session, its phone key and
 * its stored record. [newInbox] fetches what is newer than the last seen inbox row and persists
 * the newest id as `lastInbox`. */
class Sessions(
    private val store: AccountStore,
    private val net: PlatformNet,
    private val keys: PhoneKeys,
) {
    private val made = HashMap<String, Session>()

    /** The live [Session] for [account], created on first use and reused after. */
    fun of(account: Account): Session =
        made.getOrPut(account.id) {
            Session(account, ElvilioApi(net.client(account.caPem), account.origin), keys)
        }

    /** Removes the session, phone key and stored record for [id]. */
    fun forget(id: String) {
        made.remove(id)
        keys.delete(id)
        store.remove(id)
    }

    /** Everything newer than this account's last seen inbox row.
     *
     * Fetches what arrived after `lastInbox`, then persists the newest id returned. An unknown
     * account gives an empty list. */
    suspend fun newInbox(id: String): List<InboxItem> {
        val account = store.get(id) ?: return emptyList()
        val session = of(account)
        val items = session.inbox(after = account.lastInbox)
        if (items.isNotEmpty()) {
            store.get(id)?.let { store.save(it.copy(lastInbox = items.last().id)) }
        }
        return items
    }
}
