package uk.co.elvilio.shared

/** The event filter as one value, rendered as a paged events query or as an
 *  export query. */
data class EventFilter(
    val door: Int? = null,
    val person: String? = null,
    val result: String = "",
    val q: String = "",
    val until: Long? = null,
    val node: String? = null,
    val reader: String? = null,
    val nodeNot: Boolean = false,
    val doorNot: Boolean = false,
    val personNot: Boolean = false,
    val card: String? = null,
    val asc: Boolean = false,
    /** Lower bound of the event window. */
    val since: Long? = null,
) {
    /** Whether `result` is one of EventWords.KINDS, which is filtered as
     *  `outcome` rather than `result`. */
    val isKind get() = EventWords.KINDS.map { it.first }.contains(result)

    /** The filter parameters a query string carries, each already
     *  URL-escaped. The card is included only when `withCard` is set. */
    fun filters(withCard: Boolean = true): String = buildString {
        // Negation is sent as a "!" put before the value ahead of escaping, not as a separate
        // parameter.
        node?.let { append("&node=").append(ElvilioApi.enc((if (nodeNot) "!" else "") + it)) }
        door?.let { append("&door=").append(ElvilioApi.enc((if (doorNot) "!" else "") + it)) }
        // A reader is sent only together with a door; a reader set without a door is dropped.
        if (door != null && !reader.isNullOrEmpty()) append("&reader=").append(ElvilioApi.enc(reader))
        if (!person.isNullOrEmpty()) append("&person=").append(ElvilioApi.enc((if (personNot) "!" else "") + person))
        if (result.isNotEmpty()) append(if (isKind) "&outcome=" else "&result=").append(ElvilioApi.enc(result))
        // Surrounding spaces are trimmed, and a blank q sends nothing.
        if (q.isNotBlank()) append("&q=").append(ElvilioApi.enc(q.trim()))
        // An empty card counts the same as no card.
        if (withCard && !card.isNullOrEmpty()) append("&card=").append(ElvilioApi.enc(card))
    }

    /** The query string for a paged events block. `until` is left out when
     *  paging with an `after` cursor. */
    fun query(limit: Int, before: String? = null, after: String? = null) = buildString {
        // Limit goes first so every later parameter, including those from filters, can start with
        // "&".
        append("limit=").append(limit)
        append(filters(true))
        if (asc) append("&order=asc")
        since?.let { append("&since=").append(it) }
        if (until != null && after == null) append("&until=").append(until)
        if (before != null) append("&before=").append(ElvilioApi.enc(before))
        if (after != null) append("&after=").append(ElvilioApi.enc(after))
    }

    /** The export query: the filters without the card, plus `since` and
     *  `until`, with no paging or ordering. */
    fun exportQuery(): String = (filters(false) +
        (since?.let { "&since=$it" } ?: "") +
        (until?.let { "&until=$it" } ?: "")).removePrefix("&")
}
