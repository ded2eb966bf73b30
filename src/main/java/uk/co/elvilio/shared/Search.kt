package uk.co.elvilio.shared

/** Case-insensitive, multi-word match over `fields`. `query` is split into words and every
 * word must match at least one of the non-null fields. Empty query matches anything. */
fun searchMatch(query: String, vararg fields: String?): Boolean {
    val words = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return true
    val hay = fields.filterNotNull().map { it.lowercase() }
    return words.all { w ->
        val re = Regex(
            w.split('*').joinToString(".*") { part ->
                part.split('?').joinToString(".") { Regex.escape(it) }
            },
        )
        hay.any { f -> re.containsMatchIn(f) }
    }
}
