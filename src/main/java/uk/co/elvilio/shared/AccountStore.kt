package uk.co.elvilio.shared

interface AccountStore {
  fun save(account: Account)

  fun list(): List<Account>

  /**
   * [id] may be the current id or one from the account's history; both
   * resolve to the same account.
   */
  fun get(id: String): Account? {
    val all = list()
    return all.find { it.id == id } ?: all.find { id in it.formerIds }
  }

  fun remove(id: String)
}
