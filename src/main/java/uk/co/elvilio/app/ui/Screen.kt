package uk.co.elvilio.app.ui

import uk.co.elvilio.shared.PairLink

/**
 * Navigation model as a sealed hierarchy, so `when` over Screen is exhaustive.
 *
 * Each carries [account], the profile it is for, or null for global screens.
 */
sealed interface Screen {
    /**
     * The default getter returns null, so the objects and Pair, which don't override it, are
     * global screens; every data class that overrides it narrows the type to a non-null String.
     */
    val account: String?
        get() = null

    /**
     * As a data class, one Events screen equals another only when the account and every optional
     * field match.
     */
    data class Events(
        override val account: String,
        val door: Int? = null,
        val doorName: String? = null,
        val person: String? = null,
        val card: String? = null,
        val node: String? = null,
    ) : Screen

    data class Check(
        override val account: String,
        val person: String? = null,
        val door: Int? = null,
        val at: Long? = null,
    ) : Screen

    data class Inbox(override val account: String) : Screen

    /**
     * A data object is a single instance and takes the null account.
     */
    data object About : Screen
    data object Accounts : Screen
    data class Home(override val account: String) : Screen
    data class Doors(override val account: String, val door: Int? = null) : Screen
    data class People(override val account: String) : Screen
    data object Codes : Screen
    data class Audit(override val account: String) : Screen
    data class Controllers(override val account: String) : Screen
    data class Approvals(override val account: String) : Screen
    data class Whose(override val account: String) : Screen
    data class Lockdown(override val account: String, val start: Boolean = false) : Screen
    data class Attention(
        override val account: String,
        val key: String? = null,
    ) : Screen

    data class PersonPage(
        override val account: String,
        val person: String,
    ) : Screen

    /**
     * The pairing screen. [link] is the [PairLink] it was opened with, or null.
     */
    data class Pair(
        val link: PairLink? = null,
    ) : Screen
}
