package uk.co.elvilio.shared

import kotlinx.serialization.Serializable

/** One card's or PIN's answer in an access check: its outcome code (such as "GRANT") and notes. */
@Serializable
data class CheckResult(val credential: String = "", val outcome: String = "", val notes: List<String> = emptyList())
