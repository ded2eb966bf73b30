package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; only id, origin, phoneId and username are
 * required.
 */
@Serializable
data class Account(
    val id: String,
    val origin: String,
    val phoneId: String,
    val username: String,
    val display: String = "",
    val orgName: String = "",
    val totpSealed: String = "",
    val totpDigits: Int = 6,
    val totpPeriod: Int = 30,
    val caPem: String? = null,
    val lastInbox: String? = null,
    val site: Int? = null,
    val phoneName: String = "",
    val lockS: Int? = null,
    val openConfirm: String? = null,
    val push: List<String>? = null,
    val pushSent: String? = null,
    val elvilioAccount: Boolean = false,
    val accountOf: String? = null,
    val formerIds: List<String> = emptyList(),
    val pairedAt: Long = 0L,
) {
    /** Fixed label for the elvilio account, else the org name, else the origin without "https://". */
    val title: String
        get() = when {
            // Checked first, so an elvilio account keeps this label even when orgName is set.
            elvilioAccount -> "Your elvilio account"
            orgName.isNotEmpty() -> orgName
            else -> origin.removePrefix("https://")
        }

    /**
     * For accounts with lockS 120, null and 600, the result is 120. An empty list gives 300.
     */
    companion object {
        /** Default lock timeout, seconds. */
        const val LOCK_S = 300

        /** Shortest lock timeout set by any of the accounts, or [LOCK_S] if none sets one. */
        fun lockS(accounts: List<Account>): Int =
            accounts.mapNotNull { it.lockS }.minOrNull() ?: LOCK_S

        /** The accounts other than the elvilio account. */
        fun orgs(accounts: List<Account>): List<Account> =
            accounts.filterNot { it.elvilioAccount }
    }
}
