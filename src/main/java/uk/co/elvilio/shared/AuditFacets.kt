package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

/**
 * Audit-log facets: the distinct [accounts] and [kinds] seen in the log. Any
 * absent field defaults to an empty list.
 */
@Serializable
data class AuditFacets(val accounts: List<String> = emptyList(), val kinds: List<List<String>> = emptyList())
