package uk.co.elvilio.shared

/**
 * The audit-log filter. [until] is the absolute "show rows at/before this time"
 * bound (null ⇒ no bound); [address] the recipient to match. [query] builds the
 * query string for the log walk; [exportQuery] is the same filter without the limit.
 */
data class AuditFilter(
    val account: String = "",
    val action: String = "",
    val q: String = "",
    val until: Long? = null,
    val address: String = "",
    val accountNot: Boolean = false,
    val actionNot: Boolean = false,
) {
    fun query(limit: Int, before: Long? = null, after: Long? = null): String = buildString {
        append("limit=").append(limit)
        if (account.isNotEmpty()) append("&account=").append(ElvilioApi.enc((if (accountNot) "!" else "") + account))
        if (address.isNotBlank()) append("&address=").append(ElvilioApi.enc(address.trim()))
        if (action.isNotEmpty()) append("&action=").append(ElvilioApi.enc((if (actionNot) "!" else "") + action))
        if (q.isNotBlank()) append("&q=").append(ElvilioApi.enc(q.trim()))
        // The until bound is sent only when no after cursor is given, so an after cursor takes its
        // place.
        if (until != null && after == null) append("&until=").append(until)
        before?.let { append("&before=").append(it) }
        after?.let { append("&after=").append(it) }
    }

    /**
     * query(1) always begins with "limit=1", so the text after the first '&' is just the filters,
     * e.g. "limit=1&q=x" gives "q=x"; with no filters set the result is empty.
     */
    fun exportQuery(): String = query(1).substringAfter('&', "")   // drop limit, keep the filters

    /**
     * Counts the filters that are set (0 to 5); the negation flags add nothing.
     */
    val narrowing: Int get() = listOf(account.isNotEmpty(), action.isNotEmpty(), address.isNotBlank(), until != null, q.isNotBlank()).count { it }
}
